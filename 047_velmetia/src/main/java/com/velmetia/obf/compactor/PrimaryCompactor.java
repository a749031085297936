package com.velmetia.obf.compactor;

import com.velmetia.kshortest.TopologicalSort;
import com.velmetia.layout.compaction.SplitGraph;
import com.velmetia.obf.graph.DoubleMap;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.Node;

/**
 * Pushes every node to the left: the nodes without constraints to their left go to the smallest
 * coordinate, every other node as far left as its constraints allow (longest paths).
 */
public class PrimaryCompactor implements CompactionAlgorithm {

	public void compact(SplitGraph graph, DoubleMap coordinates, DoubleMap target) {
		Node[] nodes = graph.getNodeArray();
		double min = Double.MAX_VALUE;
		for (Node v : nodes) {
			min = Math.min(min, coordinates.getDouble(v));
		}
		nodes = TopologicalSort.topologicalSort(graph).toNodeArray();
		for (Node v : nodes) {
			double x = min;
			for (EdgeCursor ec = v.inEdges(); ec.ok(); ec.next()) {
				Edge e = ec.edge();
				x = Math.max(x, target.getDouble(e.source()) + graph.getLength(e));
			}
			target.setDouble(v, x);
		}
	}
}
