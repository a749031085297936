package com.velmetia.obf.keys;

import com.velmetia.obf.graph.Graph;

/**
 * Tells whether a graph carries the node data of NodeKeys.
 */
public class NodeKeySupport {

	private NodeKeySupport() {
	}

	/**
	 * True if the graph holds node insets.
	 */
	public static boolean isActive(Graph graph) {
		return graph.getDataProvider(NodeKeys.INSETS_DPKEY) != null;
	}
}
