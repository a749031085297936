package com.velmetia.layout.compaction;

import com.velmetia.obf.graph.EdgeIntMap;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.Node;

import java.util.ArrayList;

/**
 * Sends amount units of flow at least cost from source to sink, where the edges of each bundle
 * share its capacity; the flow goes to flowMap and the cost is returned.
 */
public interface FlowSolver {
	int solve(Graph graph, Node source, Node sink, EdgeIntMap edgeCosts, EdgeIntMap flowMap, int amount,
			ArrayList bundles, ArrayList outlinks, EdgeIntMap rightNeighborMap, EdgeIntMap leftNeighborMap);
}
