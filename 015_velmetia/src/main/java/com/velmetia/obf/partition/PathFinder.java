package com.velmetia.obf.partition;

import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeList;

/**
 * Paths in a graph, given as the list of their edges from start to end.
 */
public class PathFinder {

	private PathFinder() {
	}

	/**
	 * The longest branch of a depth first search tree from the first node, edges taken in both
	 * directions: the path from the first node to the node the search reaches deepest.
	 */
	public static EdgeList findPath(Graph graph) {
		EdgeList path = new EdgeList();
		Node root = graph.firstNode();
		if (root == null) {
			return path;
		}
		Edge[] parent = new Edge[graph.nodeCount()];
		int[] depth = new int[graph.nodeCount()];
		boolean[] seen = new boolean[graph.nodeCount()];
		Node deepest = root;
		// the stack holds each node with the cursor over its edges
		java.util.ArrayDeque nodes = new java.util.ArrayDeque();
		java.util.ArrayDeque cursors = new java.util.ArrayDeque();
		seen[root.index()] = true;
		nodes.push(root);
		cursors.push(root.edges());
		while (!nodes.isEmpty()) {
			Node v = (Node) nodes.peek();
			EdgeCursor ec = (EdgeCursor) cursors.peek();
			if (!ec.ok()) {
				nodes.pop();
				cursors.pop();
				continue;
			}
			Edge e = ec.edge();
			ec.next();
			Node w = e.opposite(v);
			if (!seen[w.index()]) {
				seen[w.index()] = true;
				parent[w.index()] = e;
				depth[w.index()] = depth[v.index()] + 1;
				if (depth[w.index()] > depth[deepest.index()]) {
					deepest = w;
				}
				nodes.push(w);
				cursors.push(w.edges());
			}
		}
		for (Node v = deepest; v != root; v = parent[v.index()].opposite(v)) {
			path.addFirst(parent[v.index()]);
		}
		return path;
	}

	/**
	 * The nodes of a path given by its edges, from its start to its end; a path of one edge runs
	 * from its source.
	 */
	public static NodeList toNodePath(EdgeList path) {
		NodeList nodes = new NodeList();
		if (path.isEmpty()) {
			return nodes;
		}
		Edge first = (Edge) path.get(0);
		Node at = first.source();
		if (path.size() > 1) {
			Edge second = (Edge) path.get(1);
			if (first.source() == second.source() || first.source() == second.target()) {
				at = first.target();
			}
		}
		nodes.add(at);
		for (int i = 0; i < path.size(); i++) {
			at = ((Edge) path.get(i)).opposite(at);
			nodes.add(at);
		}
		return nodes;
	}

	/**
	 * A shortest path (fewest edges) from one node to another; with directed false edges are also
	 * taken against their direction.
	 * @return the path, empty if there is none
	 */
	public static EdgeList findPath(Graph graph, Node from, Node to, boolean directed) {
		EdgeList path = new EdgeList();
		Edge[] parent = new Edge[graph.nodeCount()];
		boolean[] seen = new boolean[graph.nodeCount()];
		NodeList queue = new NodeList();
		queue.add(from);
		seen[from.index()] = true;
		while (!queue.isEmpty() && !seen[to.index()]) {
			Node v = queue.popNode();
			for (EdgeCursor ec = directed ? v.outEdges() : v.edges(); ec.ok(); ec.next()) {
				Node w = ec.edge().opposite(v);
				if (!seen[w.index()]) {
					seen[w.index()] = true;
					parent[w.index()] = ec.edge();
					queue.add(w);
				}
			}
		}
		if (seen[to.index()]) {
			for (Node v = to; v != from; v = parent[v.index()].opposite(v)) {
				path.addFirst(parent[v.index()]);
			}
		}
		return path;
	}
}
