package com.velmetia.layout;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.layout2.Accumulator;
import com.velmetia.layout2.DefaultLayerer;
import com.velmetia.layout2.Layerer;
import com.velmetia.layout2.LayoutOptions;
import com.velmetia.layout2.PhaseRunner;

/**
 * The primary layering a new layouter starts with: the layer assigner from scratch, the nodes
 * marked as incremental into the layers that stand (the default policy's layerer).
 */
class DefaultStrategy implements Layerer {

	public void assignLayers(GraphLayoutBase graph, Accumulator layers, LayoutOptions options) {
		new DefaultLayerer(new PhaseRunner(new LayerAssigner())).assignLayers(graph, layers, options);
	}
}
