package com.velmetia.layout;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeMap;

/**
 * Puts all nodes into one layer, so the graph is layered as one unit, whatever its components.
 */
class UnitSequencer implements LayerAssigner2 {
	public int assignLayer(GraphLayoutBase graph, NodeMap layerMap, EdgeList backEdges) {
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			layerMap.setInt(nc.node(), 0);
		}
		return 1;
	}
}
