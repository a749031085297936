package com.velmetia.obf.partition;

import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;

/**
 * Tests and helpers for trees: whether a graph is a tree, finding a root and directing every edge
 * away from it.
 */
public class TreeUtil {

	private TreeUtil() {
	}

	/**
	 * True if the graph, taken as undirected, is connected and has no cycle. An empty graph is not
	 * a tree.
	 */
	public static boolean isTree(Graph graph) {
		if (graph.nodeCount() == 0 || graph.edgeCount() != graph.nodeCount() - 1) {
			return false;
		}
		return reached(graph, graph.firstNode()) == graph.nodeCount();
	}

	/**
	 * True if the graph is a tree whose edges all point away from one root: one node has no
	 * incoming edge and every other node has exactly one.
	 */
	public static boolean isRootedTree(Graph graph) {
		if (!isTree(graph)) {
			return false;
		}
		int roots = 0;
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			int in = nc.node().inDegree();
			if (in == 0) {
				roots++;
			} else if (in > 1) {
				return false;
			}
		}
		return roots == 1;
	}

	/**
	 * The root of a tree: the first node without incoming edges, else the first node; null for an
	 * empty graph.
	 */
	public static Node findRoot(Graph graph) {
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			if (nc.node().inDegree() == 0) {
				return nc.node();
			}
		}
		return graph.firstNode();
	}

	/**
	 * Reverses the edges of the tree that point towards the root found by findRoot.
	 * @return the reversed edges
	 */
	public static EdgeList directTree(Graph graph) {
		return directTree(graph, findRoot(graph));
	}

	/**
	 * Reverses the edges of the tree that point towards the given root, so that every edge points
	 * away from it.
	 * @return the reversed edges
	 */
	public static EdgeList directTree(Graph graph, Node root) {
		EdgeList reversed = edgesTowards(graph, root);
		for (int i = 0, n = reversed.size(); i < n; i++) {
			graph.reverseEdge((Edge) reversed.get(i));
		}
		return reversed;
	}

	/**
	 * The edges met on a search from the root that point towards the node they were reached from.
	 */
	private static EdgeList edgesTowards(Graph graph, Node root) {
		EdgeList result = new EdgeList();
		if (root == null) {
			return result;
		}
		boolean[] seen = new boolean[graph.nodeCapacity()];
		NodeList queue = new NodeList();
		queue.add(root);
		seen[root.index()] = true;
		while (!queue.isEmpty()) {
			Node v = queue.popNode();
			for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
				Node w = e.target();
				if (!seen[w.index()]) {
					seen[w.index()] = true;
					queue.add(w);
				}
			}
			for (Edge e = v.firstInEdge(); e != null; e = e.nextInEdge()) {
				Node w = e.source();
				if (!seen[w.index()]) {
					seen[w.index()] = true;
					queue.add(w);
					result.add(e);
				}
			}
		}
		return result;
	}

	/**
	 * The number of nodes reached from start, edges taken in both directions.
	 */
	private static int reached(Graph graph, Node start) {
		boolean[] seen = new boolean[graph.nodeCapacity()];
		NodeList queue = new NodeList();
		queue.add(start);
		seen[start.index()] = true;
		int count = 0;
		while (!queue.isEmpty()) {
			Node v = queue.popNode();
			count++;
			for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
				if (!seen[e.target().index()]) {
					seen[e.target().index()] = true;
					queue.add(e.target());
				}
			}
			for (Edge e = v.firstInEdge(); e != null; e = e.nextInEdge()) {
				if (!seen[e.source().index()]) {
					seen[e.source().index()] = true;
					queue.add(e.source());
				}
			}
		}
		return count;
	}
}
