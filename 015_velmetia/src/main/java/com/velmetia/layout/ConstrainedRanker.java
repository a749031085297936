package com.velmetia.layout;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.layout2.Accumulator;
import com.velmetia.layout2.ConstraintIncrementalLayerer;
import com.velmetia.layout2.Layerer;
import com.velmetia.layout2.LayoutOptions;
import com.velmetia.layout2.PhaseRunner;

/**
 * Ranks the nodes under the layer constraints registered on the graph: the constraint layerer
 * around the layer assigner.
 */
public class ConstrainedRanker implements Layerer {

	public void assignLayers(GraphLayoutBase graph, Accumulator layers, LayoutOptions options) {
		new ConstraintIncrementalLayerer(new PhaseRunner(new LayerAssigner())).assignLayers(graph, layers, options);
	}
}
