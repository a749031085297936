package com.velmetia.diagrams;


/**
 * The model object <b>BorderDecorationItem</b> (EClass "BorderDecorationItem").
 */
public interface DiagramContainer extends DiagramObject {
	ClassDiagram getParentBorderDecorationContainer();
}
