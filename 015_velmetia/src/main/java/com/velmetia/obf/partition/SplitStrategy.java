package com.velmetia.obf.partition;

import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.Edge;

/**
 * Rates a partition of the cut partitioner: the higher the value, the better the partition.
 */
abstract class SplitStrategy {

	/**
	 * The value of the partition that the cluster map gives the ends of the edges, the clusters
	 * numbered 0 to count - 1.
	 */
	abstract double select(Edge[] edges, DataMap2 clusterOf, int count);

	/**
	 * The modularity of the partition: the share of the edges that lie within a cluster, less the
	 * share expected if the edges joined the same node degrees at random.
	 */
	static SplitStrategy defaultStrategy() {
		return new SplitStrategy() {
			double select(Edge[] edges, DataMap2 clusterOf, int count) {
				if (edges.length == 0) {
					return 0;
				}
				double[] within = new double[count];
				double[] degrees = new double[count];
				for (Edge e : edges) {
					int s = clusterOf.getInt(e.source());
					int t = clusterOf.getInt(e.target());
					degrees[s]++;
					degrees[t]++;
					if (s == t) {
						within[s]++;
					}
				}
				double m = edges.length;
				double q = 0;
				for (int c = 0; c < count; c++) {
					q += within[c] / m - (degrees[c] / (2 * m)) * (degrees[c] / (2 * m));
				}
				return q;
			}
		};
	}
}
