package com.velmetia.obf.layout;

import com.velmetia.layout2.SortKey;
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
}
