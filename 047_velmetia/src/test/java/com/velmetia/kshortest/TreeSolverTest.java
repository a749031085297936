package com.velmetia.kshortest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeMap;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeMap;

import org.junit.jupiter.api.Test;

class TreeSolverTest {

	@Test
	void aHeavyEdgeIsKeptShortAndEachPartStartsAtZero() {
		// x -> z must span 3; y, first placed right below x, is pulled down to z by its heavy edge
		Graph g = new Graph();
		Node x = g.createNode(), y = g.createNode(), z = g.createNode();
		// a second part: u -> v
		Node u = g.createNode(), v = g.createNode();
		EdgeMap weights = g.createEdgeMap();
		EdgeMap lengths = g.createEdgeMap();
		edge(g, weights, lengths, x, y, 1, 1);
		edge(g, weights, lengths, x, z, 1, 3);
		edge(g, weights, lengths, y, z, 10, 0);
		edge(g, weights, lengths, u, v, 1, 2);
		NodeMap ranks = g.createNodeMap();

		TreeSolver.solve(g, ranks, weights, lengths);

		assertEquals(0, ranks.getInt(x));
		assertEquals(3, ranks.getInt(y));
		assertEquals(3, ranks.getInt(z));
		assertEquals(0, ranks.getInt(u));
		assertEquals(2, ranks.getInt(v));
	}

	@Test
	void aCycleHasNoRanking() {
		Graph g = new Graph();
		Node a = g.createNode(), b = g.createNode();
		EdgeMap weights = g.createEdgeMap();
		EdgeMap lengths = g.createEdgeMap();
		edge(g, weights, lengths, a, b, 1, 1);
		edge(g, weights, lengths, b, a, 1, 1);

		assertThrows(IllegalArgumentException.class, () -> TreeSolver.solve(g, g.createNodeMap(), weights, lengths));
	}

	private static Edge edge(Graph g, EdgeMap weights, EdgeMap lengths, Node source, Node target, int weight, int length) {
		Edge e = g.createEdge(source, target);
		weights.setInt(e, weight);
		lengths.setInt(e, length);
		return e;
	}
}
