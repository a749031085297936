package com.velmetia.obf.partition;

import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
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

	/**
	 * The center of a tree: the node whose farthest node is nearest, found by taking off the leaves
	 * round by round. Of two centers the first in node order is taken; null for an empty graph.
	 */
	public static Node findRootDefault(Graph graph) {
		int[] degree = new int[graph.nodeCapacity()];
		boolean[] removed = new boolean[graph.nodeCapacity()];
		NodeList leaves = new NodeList();
		int left = 0;
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			Node v = nc.node();
			degree[v.index()] = v.degree();
			if (v.degree() <= 1) {
				leaves.add(v);
			}
			left++;
		}
		while (left > 2 && !leaves.isEmpty()) {
			NodeList next = new NodeList();
			while (!leaves.isEmpty()) {
				Node v = leaves.popNode();
				removed[v.index()] = true;
				left--;
				for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
					Node w = ec.edge().opposite(v);
					if (!removed[w.index()] && --degree[w.index()] == 1) {
						next.add(w);
					}
				}
			}
			leaves = next;
		}
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			if (!removed[nc.node().index()]) {
				return nc.node();
			}
		}
		return graph.firstNode();
	}

	/**
	 * The centroid of a tree: the node whose largest branch holds the fewest nodes. Of two such
	 * nodes the first in node order is taken; null for an empty graph.
	 */
	public static Node findAlternativeRoot(Graph graph) {
		Node start = graph.firstNode();
		if (start == null) {
			return null;
		}
		// search order from the start node; sizes are summed up in reverse order
		Node[] order = new Node[graph.nodeCount()];
		Node[] parent = new Node[graph.nodeCapacity()];
		int[] size = new int[graph.nodeCapacity()];
		boolean[] seen = new boolean[graph.nodeCapacity()];
		int count = 0;
		order[count++] = start;
		seen[start.index()] = true;
		for (int i = 0; i < count; i++) {
			Node v = order[i];
			for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
				Node w = ec.edge().opposite(v);
				if (!seen[w.index()]) {
					seen[w.index()] = true;
					parent[w.index()] = v;
					order[count++] = w;
				}
			}
		}
		for (int i = count - 1; i >= 0; i--) {
			Node v = order[i];
			size[v.index()]++;
			if (parent[v.index()] != null) {
				size[parent[v.index()].index()] += size[v.index()];
			}
		}
		Node best = null;
		int bestBranch = Integer.MAX_VALUE;
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			Node v = nc.node();
			int branch = count - size[v.index()];
			for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
				Node w = ec.edge().opposite(v);
				if (parent[w.index()] == v) {
					branch = Math.max(branch, size[w.index()]);
				}
			}
			if (branch < bestBranch) {
				bestBranch = branch;
				best = v;
			}
		}
		return best;
	}

	/**
	 * The first node with at most one neighbour; null for an empty graph.
	 */
	public static Node findLeafRoot(Graph graph) {
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			if (nc.node().degree() <= 1) {
				return nc.node();
			}
		}
		return graph.firstNode();
	}

	/**
	 * For each node list, the edges of the graph whose source lies in it; with the connected
	 * components as lists these are the edges of each component.
	 */
	public static EdgeList[] getPartitionEdges(Graph graph, NodeList[] partitions) {
		java.util.Map partitionOf = new java.util.HashMap();
		EdgeList[] result = new EdgeList[partitions.length];
		for (int i = 0; i < partitions.length; i++) {
			result[i] = new EdgeList();
			for (NodeCursor nc = partitions[i].nodes(); nc.ok(); nc.next()) {
				partitionOf.put(nc.node(), Integer.valueOf(i));
			}
		}
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			Integer i = (Integer) partitionOf.get(ec.edge().source());
			if (i != null) {
				result[i.intValue()].add(ec.edge());
			}
		}
		return result;
	}
}
