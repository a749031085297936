/*
 * A classifier with a settable reference to a LabelNode.
 */
package com.velmetia.diagrams;

public interface Labeled extends ClassifierBase
{
	LabelNode getLabelNode();
	void setLabelNode(LabelNode value);
}
