package com.velmetia.kshortest;

import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;

/**
 * Orders the nodes of a graph so that each edge leads from an earlier to a later node where the
 * graph allows it: the reverse of a depth first postorder, started at the nodes without incoming
 * edges and then at every node not reached yet. For an acyclic graph this is a topological order;
 * on a cycle, the edge that closes it leads backwards.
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
		return filter(null);
	}

	/**
	 * All nodes of the graph in order, as if the given edge were not in the graph.
	 */
	NodeList filter(Edge hidden) {
		int n = graph.nodeCount();
		boolean[] seen = new boolean[n];
		Node[] postorder = new Node[n];
		int count = 0;
		for (int pass = 0; pass < 2; pass++) {
			for (NodeCursor c = graph.nodes(); c.ok(); c.next()) {
				Node start = c.node();
				if (seen[start.index()] || (pass == 0 && inDegree(start, hidden) > 0)) {
					continue;
				}
				count = visit(start, hidden, seen, postorder, count);
			}
		}
		NodeList result = new NodeList();
		for (int i = count - 1; i >= 0; i--) {
			result.add(postorder[i]);
		}
		return result;
	}

	private static int inDegree(Node v, Edge hidden) {
		int d = v.inDegree();
		return hidden != null && hidden.target() == v ? d - 1 : d;
	}

	/**
	 * Depth first from the start node without recursion; each node is added once all its
	 * successors are.
	 */
	private static int visit(Node start, Edge hidden, boolean[] seen, Node[] postorder, int count) {
		Edge[] stack = new Edge[seen.length + 1];
		Node[] owners = new Node[seen.length + 1];
		int sp = 0;
		seen[start.index()] = true;
		owners[0] = start;
		stack[0] = start.firstEdge();
		while (sp >= 0) {
			Edge e = stack[sp];
			if (e == null) {
				postorder[count++] = owners[sp];
				sp--;
				continue;
			}
			stack[sp] = e.next();
			Node w = e.target();
			if (e != hidden && !seen[w.index()]) {
				seen[w.index()] = true;
				sp++;
				owners[sp] = w;
				stack[sp] = w.firstEdge();
			}
		}
		return count;
	}
}
