package com.velmetia.kshortest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeMap;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.GraphException;
import com.velmetia.obf.graph.Node;

import org.junit.jupiter.api.Test;

class MinCostFlowTest {

	@Test
	void maximumFlowTakesTheCheapRoute() {
		// s -> x carries at most 2; from x, a cheap route over a and a dear one over b lead to t
		Graph g = new Graph();
		Node s = g.createNode(), x = g.createNode(), a = g.createNode(), b = g.createNode(), t = g.createNode();
		EdgeMap cap = g.createEdgeMap();
		EdgeMap cost = g.createEdgeMap();
		Edge sx = edge(g, cap, cost, s, x, 2, 0);
		Edge xa = edge(g, cap, cost, x, a, 2, 1);
		Edge at = edge(g, cap, cost, a, t, 2, 1);
		Edge xb = edge(g, cap, cost, x, b, 2, 5);
		Edge bt = edge(g, cap, cost, b, t, 2, 5);
		EdgeMap flow = g.createEdgeMap();

		int total = new MinCostFlow().solveBetween(g, s, t, cap, cost, flow, null);

		assertEquals(4, total);
		assertEquals(2, flow.getInt(sx));
		assertEquals(2, flow.getInt(xa));
		assertEquals(2, flow.getInt(at));
		assertEquals(0, flow.getInt(xb));
		assertEquals(0, flow.getInt(bt));
		assertEquals(5, g.nodeCount());
		assertEquals(5, g.edgeCount());
	}

	@Test
	void maxFlowSplitsOverParallelRoutesAndRefusesSourceAsSink() {
		Graph g = new Graph();
		Node s = g.createNode(), a = g.createNode(), b = g.createNode(), t = g.createNode();
		EdgeMap cap = g.createEdgeMap();
		EdgeMap unused = g.createEdgeMap();
		edge(g, cap, unused, s, a, 3, 0);
		edge(g, cap, unused, s, b, 2, 0);
		edge(g, cap, unused, a, b, 1, 0);
		edge(g, cap, unused, a, t, 2, 0);
		edge(g, cap, unused, b, t, 3, 0);
		EdgeMap flow = g.createEdgeMap();

		assertEquals(5, new PushRelabel().maxFlow(g, s, t, cap, flow));
		assertThrows(GraphException.class, () -> new PushRelabel().maxFlow(g, s, s, cap, flow));
	}

	private static Edge edge(Graph g, EdgeMap cap, EdgeMap cost, Node from, Node to, int c, int k) {
		Edge e = g.createEdge(from, to);
		cap.setInt(e, c);
		cost.setInt(e, k);
		return e;
	}
}
