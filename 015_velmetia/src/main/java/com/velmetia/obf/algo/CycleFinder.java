package com.velmetia.obf.algo;

import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds a cycle of a graph by depth first search.
 */
public class CycleFinder {
	private CycleFinder() {
	}

	/**
	 * The edges of one cycle in their order along it, or an empty list if the graph has none; a
	 * directed search follows the edges from source to target only, an undirected one both ways.
	 */
	public static EdgeList findCycle(Graph graph, boolean directed) {
		Map state = new HashMap(); // absent: unseen, Boolean.TRUE: on the path, FALSE: done
		Map parent = new HashMap();
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			if (state.containsKey(nc.node())) {
				continue;
			}
			ArrayDeque nodes = new ArrayDeque();
			ArrayDeque cursors = new ArrayDeque();
			nodes.push(nc.node());
			cursors.push(directed ? nc.node().outEdges() : nc.node().edges());
			state.put(nc.node(), Boolean.TRUE);
			while (!nodes.isEmpty()) {
				Node v = (Node) nodes.peek();
				EdgeCursor ec = (EdgeCursor) cursors.peek();
				if (!ec.ok()) {
					state.put(v, Boolean.FALSE);
					nodes.pop();
					cursors.pop();
					continue;
				}
				Edge e = ec.edge();
				ec.next();
				if (!directed && e == parent.get(v)) {
					continue;
				}
				Node w = e.opposite(v);
				if (state.get(w) == Boolean.TRUE) {
					EdgeList cycle = new EdgeList();
					cycle.add(e);
					for (Node u = v; u != w; ) {
						Edge p = (Edge) parent.get(u);
						cycle.addFirst(p);
						u = p.opposite(u);
					}
					return cycle;
				}
				if (!state.containsKey(w)) {
					state.put(w, Boolean.TRUE);
					parent.put(w, e);
					nodes.push(w);
					cursors.push(directed ? w.outEdges() : w.edges());
				}
			}
		}
		return new EdgeList();
	}
}
