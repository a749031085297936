package com.velmetia.obf.partition;

import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.Graph;

import java.util.Arrays;

/**
 * Shortest path lengths between all pairs of nodes of a graph.
 */
public final class DistanceMatrix {

	private DistanceMatrix() {
	}

	/**
	 * Fills dist[i][j] with the length of a shortest path from the node of index i to the node of
	 * index j (Floyd and Warshall), the edges weighing their cost by edge index; infinite where no
	 * path leads. Undirected, an edge leads both ways.
	 */
	public static void computeDistances(Graph graph, boolean directed, double[] costs, double[][] dist) {
		int n = graph.nodeCount();
		for (int i = 0; i < n; i++) {
			Arrays.fill(dist[i], 0, n, Double.POSITIVE_INFINITY);
			dist[i][i] = 0;
		}
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			int s = e.source().index(), t = e.target().index();
			double c = costs[e.index()];
			dist[s][t] = Math.min(dist[s][t], c);
			if (!directed) {
				dist[t][s] = Math.min(dist[t][s], c);
			}
		}
		for (int k = 0; k < n; k++) {
			for (int i = 0; i < n; i++) {
				if (dist[i][k] == Double.POSITIVE_INFINITY) {
					continue;
				}
				for (int j = 0; j < n; j++) {
					double d = dist[i][k] + dist[k][j];
					if (d < dist[i][j]) {
						dist[i][j] = d;
					}
				}
			}
		}
	}
}
