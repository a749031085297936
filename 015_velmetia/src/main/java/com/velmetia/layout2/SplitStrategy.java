package com.velmetia.layout2;

import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Node;

/**
 * Creates the nodes and edges through which the edge bundle router leads the edges of a group.
 */
interface SplitStrategy {

	/** A new node on the layer that the edges of the group with the key pass through. */
	Node createBundleNode(AbstractEdge layer, Object groupKey);

	/** A new edge from one bundle node to the next, standing for the original edge. */
	Edge createConnector(Node from, Node to, Edge original);

	/**
	 * A new edge that takes the original edge's part between the nodes; the flags tell whether it
	 * keeps the original's source end and its target end.
	 */
	Edge createEdge(Node source, Node target, Edge original, boolean keepsSource, boolean keepsTarget);
}
