package com.velmetia.obf.partition;

import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Finds edges whose reversal makes a graph acyclic.
 */
public class CycleDetector {

	private CycleDetector() {
	}

	/**
	 * Flags (true) the back edges of a depth first search over the out edges, in node and edge
	 * order: the edges that lead to a node still on the search path, self-loops included.
	 * Reversing them leaves no directed cycle.
	 */
	public static void findBackEdges(Graph graph, DataMap2 backEdges) {
		search(graph, backEdges, null);
	}

	/**
	 * Like findBackEdges, but the search takes the out edges of a node by decreasing cost, so
	 * that the flagged edges tend to be the cheap ones. Costs without a value count as 0.
	 */
	public static void findCycleEdges(Graph graph, DataMap2 cycleEdges, final DataMap2 costs) {
		search(graph, cycleEdges, new Comparator() {
			public int compare(Object a, Object b) {
				return Double.compare(cost(costs, (Edge) b), cost(costs, (Edge) a));
			}
		});
	}

	private static double cost(DataMap2 costs, Edge e) {
		Object v = costs.get(e);
		return v instanceof Number ? ((Number) v).doubleValue() : 0;
	}

	private static void search(Graph graph, DataMap2 flags, Comparator order) {
		// 0 unvisited, 1 on the search path, 2 done
		int[] state = new int[graph.nodeCount()];
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			if (state[nc.node().index()] != 0) {
				continue;
			}
			ArrayDeque nodes = new ArrayDeque();
			ArrayDeque pending = new ArrayDeque();
			state[nc.node().index()] = 1;
			nodes.push(nc.node());
			pending.push(outEdges(nc.node(), order));
			while (!nodes.isEmpty()) {
				Node v = (Node) nodes.peek();
				List edges = (List) pending.peek();
				if (edges.isEmpty()) {
					state[v.index()] = 2;
					nodes.pop();
					pending.pop();
					continue;
				}
				Edge e = (Edge) edges.remove(0);
				Node w = e.target();
				if (state[w.index()] == 1) {
					flags.setBool(e, true);
				} else if (state[w.index()] == 0) {
					state[w.index()] = 1;
					nodes.push(w);
					pending.push(outEdges(w, order));
				}
			}
		}
	}

	private static List outEdges(Node v, Comparator order) {
		List edges = new ArrayList();
		for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
			edges.add(ec.edge());
		}
		if (order != null) {
			Collections.sort(edges, order);
		}
		return edges;
	}
}
