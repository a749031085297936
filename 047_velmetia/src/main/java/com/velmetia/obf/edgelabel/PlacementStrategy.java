package com.velmetia.obf.edgelabel;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.cost.CostModel;

/**
 * Works out where the edges of a graph bend, at the least cost the cost model gives.
 */
public interface PlacementStrategy {

	PlacementResult place(GraphLayoutBase graph, CostModel costs);
}
