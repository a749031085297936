package com.velmetia.labels;

/**
 * An element of a layout that carries a user object, such as a label.
 */
public interface LayoutElement {

	Object getUserObject();
}
