package com.velmetia.kshortest;

import com.velmetia.obf.graph.AttributeMap;
import com.velmetia.obf.graph.DoubleMap;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;

import java.util.PriorityQueue;

/**
 * Dijkstra's shortest paths from one node over edges of non-negative weight.
 */
final class ShortestPathTree {

	private ShortestPathTree() {
	}

	/**
	 * Fills the distance of each node from the start (Double.MAX_VALUE where it is not reached)
	 * and the edge by which the shortest path enters it (null for the start and the nodes not
	 * reached).
	 *
	 * @param directed true to follow edges from source to target only, false to follow them
	 *        both ways
	 * @param weights the weight of each edge
	 */
	static void build(Graph graph, Node start, boolean directed, AttributeMap weights,
			DoubleMap distances, DoubleMap predecessors) {
		for (NodeCursor c = graph.nodes(); c.ok(); c.next()) {
			distances.setDouble(c.node(), Double.MAX_VALUE);
			predecessors.set(c.node(), null);
		}
		boolean[] settled = new boolean[graph.nodeCount()];
		PriorityQueue<Object[]> queue = new PriorityQueue<Object[]>(
				(a, b) -> Double.compare((Double) a[1], (Double) b[1]));
		distances.setDouble(start, 0);
		queue.add(new Object[] { start, 0.0 });
		while (!queue.isEmpty()) {
			Object[] entry = queue.poll();
			Node v = (Node) entry[0];
			if (settled[v.index()]) {
				continue;
			}
			settled[v.index()] = true;
			double dv = distances.getDouble(v);
			for (Edge e = v.firstOut(); e != null; e = e.nextOut()) {
				relax(e, e.target(), dv, weights, distances, predecessors, queue);
			}
			if (!directed) {
				for (Edge e = v.firstIn(); e != null; e = e.nextIn()) {
					relax(e, e.source(), dv, weights, distances, predecessors, queue);
				}
			}
		}
	}

	private static void relax(Edge e, Node w, double dv, AttributeMap weights, DoubleMap distances,
			DoubleMap predecessors, PriorityQueue<Object[]> queue) {
		double d = dv + weights.getDouble(e);
		if (d < distances.getDouble(w)) {
			distances.setDouble(w, d);
			predecessors.set(w, e);
			queue.add(new Object[] { w, d });
		}
	}
}
