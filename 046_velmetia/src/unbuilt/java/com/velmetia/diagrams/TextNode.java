/*
 * A text-bearing Container linked to a settable Divider and a settable Compartments.
 */
package com.velmetia.diagrams;

public interface TextNode extends Container
{
	Divider getDivider();
	void setDivider(Divider value);
	String getText();
	void setText(String value);
	Compartments getCompartments();
	void setCompartments(Compartments value);
}
