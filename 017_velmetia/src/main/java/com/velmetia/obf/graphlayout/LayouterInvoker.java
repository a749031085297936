package com.velmetia.obf.graphlayout;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.LayoutStage;
import com.velmetia.obf.graph.GraphException;

/**
 * Runs a layouter on a layout graph. A graph the layouter can't lay out gives a GraphException,
 * and the graph is left as it is.
 */
public class LayouterInvoker implements LayoutStage {
	private final LayoutStage layouter;

	public LayouterInvoker(LayoutStage layouter) {
		this.layouter = layouter;
	}

	public boolean canLayout(GraphLayoutBase graph) {
		return layouter.canLayout(graph);
	}

	public void doLayout(GraphLayoutBase graph) {
		if (!layouter.canLayout(graph)) {
			throw new GraphException(layouter.getClass().getName() + " can't lay out the graph");
		}
		layouter.doLayout(graph);
	}
}
