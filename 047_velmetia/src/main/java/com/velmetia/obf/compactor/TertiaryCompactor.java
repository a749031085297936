package com.velmetia.obf.compactor;

import com.velmetia.layout.compaction.SplitGraph;
import com.velmetia.obf.graph.DoubleMap;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeMap;

/**
 * Puts every node in the middle of the room its constraints leave it: halfway between where
 * {@link PrimaryCompactor} and {@link SecondaryCompactor} put it (both keep the constraints, so
 * their mean does too).
 */
public class TertiaryCompactor implements CompactionAlgorithm {

	public void compact(SplitGraph graph, DoubleMap coordinates, DoubleMap target) {
		NodeMap left = graph.createNodeMap();
		NodeMap right = graph.createNodeMap();
		new PrimaryCompactor().compact(graph, coordinates, left);
		new SecondaryCompactor().compact(graph, coordinates, right);
		for (Node v : graph.getNodeArray()) {
			target.setDouble(v, (left.getDouble(v) + right.getDouble(v)) / 2);
		}
		graph.disposeNodeMap(left);
		graph.disposeNodeMap(right);
	}
}
