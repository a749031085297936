package com.velmetia.layout.compaction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeMap;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.Node;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/**
 * Both flow solvers of the compaction send the flow over the cheapest routes that the bundle
 * capacities leave.
 */
class FlowSolverTest {

	@Test
	void bothSolversFillTheCheapRouteFirst() {
		for (FlowSolver solver : new FlowSolver[] {new MinCostFlowSolver(), new CompactionSolver()}) {
			Graph g = new Graph();
			Node s = g.createNode(), a = g.createNode(), b = g.createNode(), t = g.createNode();
			EdgeMap cost = g.createEdgeMap();
			ArrayList bundles = new ArrayList();
			Edge sa = edge(g, cost, bundles, s, a, 1);
			Edge at = edge(g, cost, bundles, a, t, 1);
			Edge sb = edge(g, cost, bundles, s, b, 3);
			edge(g, cost, bundles, b, t, 3);
			EdgeMap flow = g.createEdgeMap();

			assertEquals(2, solver.solve(g, s, t, cost, flow, 1, bundles, new ArrayList(), g.createEdgeMap(),
					g.createEdgeMap()), solver.getClass().getSimpleName());
			assertEquals(1, flow.getInt(sa));
			assertEquals(1, flow.getInt(at));
			assertEquals(0, flow.getInt(sb));
		}
	}

	private static Edge edge(Graph g, EdgeMap cost, ArrayList bundles, Node from, Node to, int c) {
		Edge e = g.createEdge(from, to);
		cost.setInt(e, c);
		bundles.add(new EdgeBundle(e, 1));
		return e;
	}
}
