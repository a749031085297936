package com.velmetia.diagrams;


/**
 * The model object <b>VisibilityItem</b> (EClass "VisibilityItem").
 */
public interface ElementCompartments extends DiagramObject {
	LabeledCompartment getHeader();
	void setHeader(LabeledCompartment value);
}
