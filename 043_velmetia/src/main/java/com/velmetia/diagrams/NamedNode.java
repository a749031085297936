package com.velmetia.diagrams;


/**
 * The model object <b>NamedElementVisual</b> (EClass "NamedElementVisual").
 */
public interface NamedNode extends DiagramObject {
	String getName();
	void setName(String value);
	TextLabel getLabel();
	void setLabel(TextLabel value);
}
