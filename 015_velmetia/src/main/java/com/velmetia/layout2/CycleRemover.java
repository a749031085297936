package com.velmetia.layout2;

import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.EdgeMap;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.partition.CycleDetector;

/**
 * Makes a graph acyclic by removing edges.
 */
final class CycleRemover {

	private CycleRemover() {
	}

	/**
	 * Removes the edges that close directed cycles, preferring those of low weight (the search
	 * takes the heavy edges first).
	 */
	static void removeCycles(Graph graph, DataMap2 weights) {
		EdgeMap cycleEdges = graph.createEdgeMap();
		CycleDetector.findCycleEdges(graph, cycleEdges, weights);
		EdgeList remove = new EdgeList();
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			if (cycleEdges.getBool(ec.edge())) {
				remove.add(ec.edge());
			}
		}
		for (EdgeCursor ec = remove.edges(); ec.ok(); ec.next()) {
			graph.removeEdge(ec.edge());
		}
		graph.disposeEdgeMap(cycleEdges);
	}
}
