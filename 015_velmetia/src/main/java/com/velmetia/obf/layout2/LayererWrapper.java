package com.velmetia.obf.layout2;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.layout2.Accumulator;
import com.velmetia.layout2.Layerer;
import com.velmetia.layout2.LayoutOptions;

/**
 * The layering of the aspect ratio policy: the delegate's layers, of which those left empty are
 * taken out, so the drawing gets no rows without nodes.
 */
public class LayererWrapper implements Layerer {
	private final Layerer delegate;

	public LayererWrapper(Layerer delegate) {
		this.delegate = delegate;
	}

	public Layerer getDelegate() {
		return delegate;
	}

	public void assignLayers(GraphLayoutBase graph, Accumulator layers, LayoutOptions options) {
		delegate.assignLayers(graph, layers, options);
		for (int i = layers.size() - 1; i >= 0; i--) {
			if (layers.getLayer(i).getNodes().isEmpty()) {
				layers.removeLayer(i);
			}
		}
	}
}
