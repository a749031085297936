package com.velmetia.obf.layout;

import com.velmetia.layout2.SortKey;
import com.velmetia.obf.graph.ChainLink;
import com.velmetia.obf.graph.Edge;

/**
 * What the phases of a layered layout know about one node of the graph.
 */
public interface NodeInfo {

	/**
	 * The kind of the node: 1 for a dummy node that carries an edge across a layer.
	 */
	byte getType();

	/**
	 * The index of the node's layer.
	 */
	int getLayer();

	/**
	 * The position of the node within its layer, counted from 0.
	 */
	int getPosition();

	/**
	 * For a dummy node, the original edge whose chain it belongs to.
	 */
	Edge getAnchor();

	/**
	 * The lane (sort key) the node is placed in, or null.
	 */
	SortKey getSlot();

	/**
	 * The group the node belongs to, or null.
	 */
	Object getGroup();

	/**
	 * The number of the node's edges whose other end is in the same layer.
	 */
	int sameLayerEdgeCount();

	/**
	 * The first cell of the list of those edges, or null.
	 */
	ChainLink sameLayerEdges();
}
