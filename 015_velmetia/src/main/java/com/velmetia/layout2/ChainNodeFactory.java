package com.velmetia.layout2;

import com.velmetia.obf.graph.Node;

/**
 * Creates the marker nodes that enclose a group on a layer.
 */
interface ChainNodeFactory {

	/**
	 * A new node on the layer whose data has the given type (12 begin, 13 end marker) and marks
	 * the group of the representative.
	 */
	Node createChainNode(Node representative, AbstractEdge layer, byte type);
}
