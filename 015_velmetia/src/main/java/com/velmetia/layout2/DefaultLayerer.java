package com.velmetia.layout2;

import com.velmetia.labels.GraphLayoutBase;

/**
 * The layering of the default policy: its delegate lays the graph out from scratch when no
 * layers stand; the nodes marked as incremental are then put into the layers that stand.
 */
public class DefaultLayerer implements Layerer {
	private final Layerer delegate;

	public DefaultLayerer(Layerer delegate) {
		this.delegate = delegate;
	}

	public Layerer getDelegate() {
		return delegate;
	}

	public void assignLayers(GraphLayoutBase graph, Accumulator layers, LayoutOptions options) {
		new LayererAdapter(delegate).assignLayers(graph, layers, options);
		new DefaultIncrementalLayerer().assignLayers(graph, layers, options);
	}
}
