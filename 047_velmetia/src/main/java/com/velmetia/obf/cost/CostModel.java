package com.velmetia.obf.cost;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.graph.Edge;

/**
 * Gives the cost of a bend on an edge of a graph.
 */
public interface CostModel {

	int getBendCost(GraphLayoutBase graph, Edge edge);
}
