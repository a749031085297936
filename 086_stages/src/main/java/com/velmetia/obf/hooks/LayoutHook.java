package com.velmetia.obf.hooks;

import com.velmetia.obf.graph.DataProvider;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.stages.PartitionOrientationStage;

/**
 * Hears of an orientation stage before and after the core layout runs, with the transformation
 * between the original and the rotated coordinates. A graph carries its hook as the value that the
 * data under KEY gives for the graph.
 */
public interface LayoutHook {
	Object KEY = "LayoutHook.KEY";

	void beforeLayout(PartitionOrientationStage stage, PartitionOrientationStage.PointTransformer transformer);

	void afterLayout(PartitionOrientationStage stage, PartitionOrientationStage.PointTransformer transformer);

	/**
	 * The hook registered for the graph, or null.
	 */
	static LayoutHook forGraph(Graph graph) {
		DataProvider data = graph.getDataProvider(KEY);
		return data == null ? null : (LayoutHook) data.get(graph);
	}
}
