package com.velmetia.diagrams.layout;

/**
 * Describes a layout element.
 */
public interface LayoutTarget {

	/**
	 * Returns true if the object should be selectable in GUI.
	 */
	boolean isSelectable();

	/**
	 * The original source element.
	 */
	Object getSource();
}
