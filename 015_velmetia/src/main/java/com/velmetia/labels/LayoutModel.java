package com.velmetia.labels;

import java.awt.Rectangle;

/**
 * The geometry of the nodes and edges of a graph, and their labels.
 */
public interface LayoutModel {

	NodeBox getNodeLayout(Object node);

	EdgeLayout getEdgeLayout(Object edge);

	EdgeInfo[] getNodeBindings(Object node);

	Bond[] getEdgeBindings(Object edge);

	/**
	 * The rectangle that holds the nodes and bends.
	 */
	Rectangle computeBounds();
}
