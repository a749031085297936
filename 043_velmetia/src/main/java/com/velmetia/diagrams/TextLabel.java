package com.velmetia.diagrams;


/**
 * The model object <b>NameVisual</b> (EClass "NameVisual").
 */
public interface TextLabel extends DiagramNode {
	String getText();
	void setText(String value);
	NamedNode getNamedElement();
	void setNamedElement(NamedNode value);
}
