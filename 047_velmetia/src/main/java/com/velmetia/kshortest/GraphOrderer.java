package com.velmetia.kshortest;

import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.partition.GraphReducer;

/**
 * Orders the nodes of a graph so that each edge leads from an earlier to a later node where the
 * graph allows it: the reverse of the order in which a depth first search finishes the nodes
 * (GraphReducer). For an acyclic graph this is a topological order; on a cycle, the edge that
 * closes it leads backwards.
 */
class GraphOrderer {
	private final Graph graph;

	GraphOrderer(Graph graph) {
		this.graph = graph;
	}

	/**
	 * All nodes of the graph in order.
	 */
	NodeList order() {
		return GraphReducer.orderNodes(graph);
	}

	/**
	 * All nodes of the graph in order, as if the given edge were not in the graph.
	 */
	NodeList filter(Edge hidden) {
		boolean[] seen = new boolean[graph.nodeCount()];
		Node[] finished = new Node[graph.nodeCount()];
		int count = 0;
		Node[] nodes = new Node[graph.nodeCount() + 1];
		Edge[] next = new Edge[graph.nodeCount() + 1];
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			if (seen[nc.node().index()]) {
				continue;
			}
			int sp = 0;
			seen[nc.node().index()] = true;
			nodes[0] = nc.node();
			next[0] = nc.node().firstOutEdge();
			while (sp >= 0) {
				Edge e = next[sp];
				if (e == null) {
					finished[count++] = nodes[sp--];
					continue;
				}
				next[sp] = e.nextOutEdge();
				Node w = e.target();
				if (e != hidden && !seen[w.index()]) {
					seen[w.index()] = true;
					sp++;
					nodes[sp] = w;
					next[sp] = w.firstOutEdge();
				}
			}
		}
		NodeList result = new NodeList();
		for (int i = count - 1; i >= 0; i--) {
			result.add(finished[i]);
		}
		return result;
	}
}
