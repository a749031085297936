/*
 * A classifier with label text and integer x and y label coordinates.
 */
package com.velmetia.diagrams;

public interface LabelNode extends ClassifierBase
{
	String getLabel();
	void setLabel(String value);
	int getLabelX();
	void setLabelX(int value);
	int getLabelY();
	void setLabelY(int value);
}
