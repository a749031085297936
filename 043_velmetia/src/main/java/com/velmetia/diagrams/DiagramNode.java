package com.velmetia.diagrams;


/**
 * The model object <b>DiagramNode</b>.
 */
public interface DiagramNode extends DiagramObject {
	DiagramGraph getDiagram();
	void setDiagram(DiagramGraph value);
}
