package com.velmetia.obf.partition;

import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;

/**
 * Selects the edges of a spanning forest: one tree per connected component, grown breadth first
 * from a node without incoming edges where the component has one, edges taken in both directions.
 */
public class PartitionSelector {

	private PartitionSelector() {
	}

	/**
	 * @return the tree edges, each reaching a node that no earlier tree edge reached
	 */
	public static EdgeList select(Graph graph) {
		EdgeList result = new EdgeList();
		boolean[] seen = new boolean[graph.nodeCapacity()];
		// roots first, so that a component with a source node is grown from it
		for (int pass = 0; pass < 2; pass++) {
			for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
				Node start = nc.node();
				if (seen[start.index()] || (pass == 0 && start.inDegree() > 0)) {
					continue;
				}
				seen[start.index()] = true;
				NodeList queue = new NodeList();
				queue.add(start);
				while (!queue.isEmpty()) {
					Node v = queue.popNode();
					for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
						reach(e, e.target(), seen, queue, result);
					}
					for (Edge e = v.firstInEdge(); e != null; e = e.nextInEdge()) {
						reach(e, e.source(), seen, queue, result);
					}
				}
			}
		}
		return result;
	}

	private static void reach(Edge e, Node w, boolean[] seen, NodeList queue, EdgeList result) {
		if (!seen[w.index()]) {
			seen[w.index()] = true;
			queue.add(w);
			result.add(e);
		}
	}
}
