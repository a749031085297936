/*
 * An element with a settable reference to a LabelledElement.
 */
package com.velmetia.diagrams;

public abstract interface LabelHolder extends Element2
{
	LabelledElement getLabelledElement();
	void setLabelledElement(LabelledElement value);
}
