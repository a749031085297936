package com.velmetia.layout2;

import com.velmetia.obf.graph.Node;

/**
 * The settings a layered layout hands to its phases.
 */
public interface LayoutOptions {

	/**
	 * The layer data of the node (its sequence key).
	 */
	Layer layerOf(Node node);

	default Layer getNodeData(Node node) {
		return layerOf(node);
	}

	default Layer getInfo(Node node) {
		return layerOf(node);
	}

	/**
	 * The layout's data of the edge; without any, a plain edge (type 0, not reversed).
	 */
	default EdgeData getEdgeData(com.velmetia.obf.graph.Edge edge) {
		return () -> (byte) 0;
	}
}
