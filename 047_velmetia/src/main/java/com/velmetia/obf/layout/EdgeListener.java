package com.velmetia.obf.layout;

import com.velmetia.layout2.SortKey;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Node;

/**
 * Is told by the phases of a layered layout about the edges they change, and creates the dummy
 * nodes and edges that carry an edge across the layers it spans.
 */
public interface EdgeListener {

	/**
	 * Creates a dummy node for the edge in the given layer.
	 */
	Node createDummyNode(LayerItem layer, Edge edge);

	/**
	 * Creates a dummy node for the edge in the given layer, in the given lane.
	 */
	Node createDummyNodeAt(LayerItem layer, Edge edge, SortKey lane);

	/**
	 * Creates one edge of the chain that replaces the original edge, from source to target; the
	 * flags tell whether it is the first or the last edge of the chain.
	 */
	Edge createDummyEdge(Node source, Node target, Edge original, boolean first, boolean last);

	/**
	 * Creates the half of a same-layer edge that leaves the original edge's source end, between the
	 * two given nodes; the flags tell which end the dummy node is at.
	 */
	Edge createSourceEdge(Node source, Node target, Edge original, boolean first, boolean last);

	/**
	 * Creates the half of a same-layer edge that reaches the original edge's target end.
	 */
	Edge createTargetEdge(Node source, Node target, Edge original, boolean first, boolean last);
}
