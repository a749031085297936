package com.velmetia.obf.partition;

import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;

import java.util.ArrayDeque;

/**
 * Orders the nodes of an acyclic graph.
 */
public class GraphReducer {

	private GraphReducer() {
	}

	/**
	 * The nodes in the order a depth first search over the out edges finishes them: every node
	 * comes after all nodes it reaches, so the reversed list is a topological order.
	 */
	public static NodeList reduce(Graph graph) {
		NodeList result = new NodeList();
		boolean[] seen = new boolean[graph.nodeCount()];
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			if (seen[nc.node().index()]) {
				continue;
			}
			ArrayDeque nodes = new ArrayDeque();
			ArrayDeque next = new ArrayDeque();
			seen[nc.node().index()] = true;
			nodes.push(nc.node());
			next.push(new Edge[] { nc.node().firstOutEdge() });
			while (!nodes.isEmpty()) {
				Edge[] at = (Edge[]) next.peek();
				if (at[0] == null) {
					result.add(nodes.pop());
					next.pop();
					continue;
				}
				Node w = at[0].target();
				at[0] = at[0].nextOutEdge();
				if (!seen[w.index()]) {
					seen[w.index()] = true;
					nodes.push(w);
					next.push(new Edge[] { w.firstOutEdge() });
				}
			}
		}
		return result;
	}

	/**
	 * The nodes in topological order: every node comes before all nodes it reaches (the reverse of
	 * reduce).
	 */
	public static NodeList orderNodes(Graph graph) {
		NodeList order = reduce(graph);
		order.reverse();
		return order;
	}
}
