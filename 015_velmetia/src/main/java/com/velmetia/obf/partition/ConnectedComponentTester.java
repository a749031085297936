package com.velmetia.obf.partition;

import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.Node;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Spanning trees of a graph whose edges are taken in both directions.
 */
public class ConnectedComponentTester {

	private ConnectedComponentTester() {
	}

	/**
	 * The edges of a spanning forest of least total weight (one tree per connected component):
	 * the edges are taken by increasing weight, each one that joins two trees not yet joined.
	 */
	public static EdgeList minimumSpanningTree(Graph graph, final DataMap2 weights) {
		Edge[] edges = graph.getEdgeArray();
		Arrays.sort(edges, new Comparator() {
			public int compare(Object a, Object b) {
				return Double.compare(weights.getDouble(a), weights.getDouble(b));
			}
		});
		int[] tree = new int[graph.nodeCount()];
		for (int i = 0; i < tree.length; i++) {
			tree[i] = i;
		}
		EdgeList result = new EdgeList();
		for (int i = 0; i < edges.length; i++) {
			int a = root(tree, edges[i].source());
			int b = root(tree, edges[i].target());
			if (a != b) {
				tree[a] = b;
				result.add(edges[i]);
			}
		}
		return result;
	}

	private static int root(int[] tree, Node v) {
		int r = v.index();
		while (tree[r] != r) {
			tree[r] = tree[tree[r]];
			r = tree[r];
		}
		return r;
	}
}
