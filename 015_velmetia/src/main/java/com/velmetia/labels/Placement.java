package com.velmetia.labels;

/**
 * A candidate position of a label: the label it belongs to and the model parameter that
 * describes the position.
 */
public interface Placement {

	LayoutElement getOwner();

	Object getParameter();
}
