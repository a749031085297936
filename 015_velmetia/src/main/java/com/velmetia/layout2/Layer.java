package com.velmetia.layout2;

/**
 * The layer data of a node in a layered layout (the layers themselves are {@link AbstractEdge}).
 */
public interface Layer {

	/**
	 * The sequence (swimlane) key of the node, or null.
	 */
	SortKey getSortKey();
}
