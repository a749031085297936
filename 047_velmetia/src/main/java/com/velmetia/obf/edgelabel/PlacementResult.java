package com.velmetia.obf.edgelabel;

import com.velmetia.obf.graph.Edge;

import java.util.HashMap;
import java.util.Map;

/**
 * What a placement run gave: the bends of each edge, their total cost and the compaction's
 * counts.
 */
public class PlacementResult {
	private final Map bends = new HashMap();
	private final int cost;
	CompactionStats stats;

	public PlacementResult(int cost) {
		this.cost = cost;
	}

	public void setBends(Edge edge, int count) {
		bends.put(edge, Integer.valueOf(count));
	}

	/**
	 * The bends of the edge; 0 for an edge the placement did not bend.
	 */
	public int getBends(Edge edge) {
		Integer count = (Integer) bends.get(edge);
		return count == null ? 0 : count.intValue();
	}

	public int getCost() {
		return cost;
	}

	public CompactionStats getStats() {
		return stats;
	}
}
