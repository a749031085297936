package com.velmetia.obf.partition;

import com.velmetia.obf.graph.Graph;

/**
 * Cycle tests on a graph taken as undirected.
 */
public class CycleChecks {

	private CycleChecks() {
	}

	/**
	 * True if the graph, taken as undirected, is not a forest: it has more edges than its nodes
	 * less its connected components (a self-loop or two edges between the same nodes count).
	 */
	public static boolean hasCycles(Graph graph) {
		return graph.edgeCount() > graph.nodeCount() - ComponentCounter.components(graph).length;
	}

	/**
	 * True if the graph has a directed cycle (no topological order).
	 */
	public static boolean hasCycle(Graph graph) {
		return !com.velmetia.kshortest.TopologicalSort.isAcyclic(graph, new int[graph.nodeCount()]);
	}
}
