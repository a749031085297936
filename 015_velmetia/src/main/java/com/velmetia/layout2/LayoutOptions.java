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
}
