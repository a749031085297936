package com.velmetia.obf.compactor;

import com.velmetia.kshortest.TopologicalSort;
import com.velmetia.layout.compaction.SplitGraph;
import com.velmetia.obf.graph.DoubleMap;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.Node;

/**
 * Pushes every node to the right: the mirror of {@link PrimaryCompactor}, from the largest
 * coordinate backwards.
 */
public class SecondaryCompactor implements CompactionAlgorithm {

	public void compact(SplitGraph graph, DoubleMap coordinates, DoubleMap target) {
		Node[] nodes = graph.getNodeArray();
		double max = -Double.MAX_VALUE;
		for (Node v : nodes) {
			max = Math.max(max, coordinates.getDouble(v));
		}
		nodes = TopologicalSort.topologicalSort(graph).toNodeArray();
		for (int i = nodes.length - 1; i >= 0; i--) {
			double x = max;
			for (EdgeCursor ec = nodes[i].outEdges(); ec.ok(); ec.next()) {
				Edge e = ec.edge();
				x = Math.min(x, target.getDouble(e.target()) - graph.getLength(e));
			}
			target.setDouble(nodes[i], x);
		}
	}
}
