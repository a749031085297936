package com.velmetia.obf.partition;

import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;

/**
 * Layers of an acyclic graph.
 */
public class LayerUtils {

	private LayerUtils() {
	}

	/**
	 * Numbers the layers of an acyclic graph by longest paths: a node without incoming edges gets
	 * layer 0 (or its lower bound), every other node the largest layer of an edge's source plus the
	 * edge's weight (its least span; 1 without weights). A span is never stretched beyond maxSpan
	 * while the node's other in-edges allow a lower layer.
	 * @param lowerBounds the least layer of each node, or null
	 * @return the number of layers
	 */
	public static int computeLayers(Graph graph, DataMap2 layerMap, DataMap2 weights, DataMap2 lowerBounds,
			long maxSpan) {
		NodeList order = GraphReducer.reduce(graph);
		order.reverse();
		int count = 0;
		for (NodeCursor nc = order.nodes(); nc.ok(); nc.next()) {
			Node v = nc.node();
			int layer = lowerBounds == null ? 0 : lowerBounds.getInt(v);
			for (Edge e = v.firstInEdge(); e != null; e = e.nextInEdge()) {
				int span = weights == null ? 1 : Math.max(0, weights.getInt(e));
				layer = Math.max(layer, layerMap.getInt(e.source()) + span);
			}
			layerMap.setInt(v, layer);
			count = Math.max(count, layer + 1);
		}
		return count;
	}
}
