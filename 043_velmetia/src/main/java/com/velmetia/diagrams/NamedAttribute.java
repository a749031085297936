package com.velmetia.diagrams;


/**
 * The model object <b>SimpleStereotypeVisual</b> (EClass "SimpleStereotypeVisual").
 */
public interface NamedAttribute extends DiagramElement {
	String getName();
	void setName(String value);
	AttributeCompartment getItem();
	void setItem(AttributeCompartment value);
}
