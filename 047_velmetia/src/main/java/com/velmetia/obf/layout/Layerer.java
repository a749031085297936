package com.velmetia.obf.layout;

import com.velmetia.labels.GraphLayoutBase;

/**
 * The layering phase of a layered layout: puts the nodes of the graph into layers.
 */
public interface Layerer {

	/**
	 * Puts the graph's nodes into the given layers, adding layers where needed.
	 */
	void layer(GraphLayoutBase graph, Layer layers, LayoutContext context);
}
