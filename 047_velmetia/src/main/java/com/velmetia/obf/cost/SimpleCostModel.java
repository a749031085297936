package com.velmetia.obf.cost;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.graph.Edge;

/**
 * Every bend costs 1, so only the number of bends counts.
 */
public class SimpleCostModel implements CostModel {

	public int getBendCost(GraphLayoutBase graph, Edge edge) {
		return 1;
	}
}
