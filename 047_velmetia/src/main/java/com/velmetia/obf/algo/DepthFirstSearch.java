package com.velmetia.obf.algo;

import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;

import java.util.ArrayDeque;

/**
 * A depth first search. Subclasses hear of each node when the search first reaches it (preVisit,
 * with the node's visiting number) and when it is done with it (postVisit). The search follows out
 * edges only if it is directed, else edges in both directions; with visitAll it goes on from the
 * next unvisited node until every node is visited.
 */
public class DepthFirstSearch {
	private boolean directed = true;
	private boolean visitAll = false;

	public void setDirected(boolean directed) {
		this.directed = directed;
	}

	public void setVisitAll(boolean visitAll) {
		this.visitAll = visitAll;
	}

	protected void preVisit(Node node, int number) {
	}

	protected void postVisit(Node node, int number) {
	}

	/**
	 * Searches from the start node (the first node if it is null).
	 */
	public void start(Graph graph, Node start) {
		boolean[] seen = new boolean[graph.nodeCount()];
		int[] counter = new int[1];
		if (start == null) {
			start = graph.firstNode();
		}
		if (start != null) {
			visit(start, seen, counter);
		}
		if (visitAll) {
			for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
				if (!seen[nc.node().index()]) {
					visit(nc.node(), seen, counter);
				}
			}
		}
	}

	private void visit(Node root, boolean[] seen, int[] counter) {
		ArrayDeque nodes = new ArrayDeque();
		ArrayDeque numbers = new ArrayDeque();
		// the next edge to follow from each node on the path: out edges first, then in edges
		ArrayDeque next = new ArrayDeque();
		seen[root.index()] = true;
		push(root, nodes, numbers, next, counter);
		while (!nodes.isEmpty()) {
			Node v = (Node) nodes.peek();
			Edge[] at = (Edge[]) next.peek();
			Node w = null;
			if (at[0] != null) {
				w = at[0].target();
				at[0] = at[0].nextOutEdge();
			} else if (at[1] != null) {
				w = at[1].source();
				at[1] = at[1].nextInEdge();
			} else {
				nodes.pop();
				next.pop();
				postVisit(v, ((Integer) numbers.pop()).intValue());
				continue;
			}
			if (!seen[w.index()]) {
				seen[w.index()] = true;
				push(w, nodes, numbers, next, counter);
			}
		}
	}

	private void push(Node v, ArrayDeque nodes, ArrayDeque numbers, ArrayDeque next, int[] counter) {
		int number = counter[0]++;
		nodes.push(v);
		numbers.push(Integer.valueOf(number));
		next.push(new Edge[] { v.firstOutEdge(), directed ? null : v.firstInEdge() });
		preVisit(v, number);
	}
}
