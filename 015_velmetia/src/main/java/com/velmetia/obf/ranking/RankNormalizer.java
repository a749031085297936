package com.velmetia.obf.ranking;

import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.NodeCursor;

import java.util.TreeSet;

/**
 * Turns ranks into layer numbers: the ranks the nodes have, in their order, become the layers
 * 0, 1, 2, ..., so ranks no node has leave no empty layer.
 */
public class RankNormalizer {
	/**
	 * Writes each node's layer into layering and returns the number of layers.
	 */
	public int normalize(Graph graph, DataMap2 ranks, DataMap2 layering) {
		TreeSet used = new TreeSet();
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			used.add(Integer.valueOf(ranks.getInt(nc.node())));
		}
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			layering.setInt(nc.node(), used.headSet(Integer.valueOf(ranks.getInt(nc.node()))).size());
		}
		return used.size();
	}
}
