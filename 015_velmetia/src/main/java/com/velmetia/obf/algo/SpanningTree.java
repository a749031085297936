package com.velmetia.obf.algo;

import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.partition.ConnectedComponentTester;

/**
 * Minimum spanning trees.
 */
public class SpanningTree {

	private SpanningTree() {
	}

	/**
	 * The edges of a spanning forest of least total cost (edges taken in both directions).
	 */
	public static EdgeList compute(Graph graph, DataMap2 cost) {
		return ConnectedComponentTester.minimumSpanningTree(graph, cost);
	}
}
