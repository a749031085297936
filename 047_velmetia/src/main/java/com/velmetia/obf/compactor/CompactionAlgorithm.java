package com.velmetia.obf.compactor;

import com.velmetia.layout.compaction.SplitGraph;
import com.velmetia.obf.graph.DoubleMap;

/**
 * One pass of a compaction along the constraint edges of a split graph: an edge (u, v) keeps v at
 * least its length right of u. The nodes come in an order all edges follow.
 */
public interface CompactionAlgorithm {

	/**
	 * Writes into target the coordinate every node should get.
	 */
	void compact(SplitGraph graph, DoubleMap coordinates, DoubleMap target);
}
