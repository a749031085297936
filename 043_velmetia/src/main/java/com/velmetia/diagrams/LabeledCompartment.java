package com.velmetia.diagrams;


/**
 * The model object <b>VisibilityVisual</b> (EClass "VisibilityVisual").
 */
public interface LabeledCompartment extends DiagramElement {
	String getLabel();
	void setLabel(String value);
	ElementCompartments getItem();
	void setItem(ElementCompartments value);
}
