package com.velmetia.obf.layout;

import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Node;

/**
 * The data that the phases of a layered layout share about the nodes and edges of the graph.
 */
public interface LayoutContext {

	/**
	 * The layout's element for the edge: its kind, its ends and their port constraints.
	 */
	Element getElement(Edge edge);

	/**
	 * The layout's data for the node: its place in its layer.
	 */
	NodeInfo getNodeInfo(Node node);
}
