package com.velmetia.layout2;

import com.velmetia.labels.GraphLayoutBase;

/**
 * Lets a layerer that lays a graph out from scratch fill a list of layers that may hold layers
 * already: it runs on an empty list only; layers that stand hold every node already.
 */
class LayererAdapter implements Layerer {
	private final Layerer delegate;

	LayererAdapter(Layerer delegate) {
		this.delegate = delegate;
	}

	public void assignLayers(GraphLayoutBase graph, Accumulator layers, LayoutOptions options) {
		if (layers.size() == 0) {
			delegate.assignLayers(graph, layers, options);
		}
	}
}
