/*
 * A classifier with label text and a settable LabelHolder owner.
 */
package com.velmetia.diagrams;

public interface LabelledElement extends ClassifierBase
{
	String getLabel();
	void setLabel(String value);
	LabelHolder getLabelOwner();
	void setLabelOwner(LabelHolder value);
}
