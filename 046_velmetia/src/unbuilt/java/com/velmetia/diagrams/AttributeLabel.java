/*
 * A Container holding label text and a settable link to its Attribute2.
 */
package com.velmetia.diagrams;

public abstract interface AttributeLabel extends Container
{
	String getText();
	void setText(String value);
	Attribute2 getAttribute();
	void setAttribute(Attribute2 value);
}
