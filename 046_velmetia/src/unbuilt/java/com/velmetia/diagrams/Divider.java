/*
 * A Box linked to a Compartments and to a TextNode, both settable.
 */
package com.velmetia.diagrams;

public interface Divider extends Box
{
	Compartments getCompartments();
	void setCompartments(Compartments value);
	TextNode getTextNode();
	void setTextNode(TextNode value);
}
