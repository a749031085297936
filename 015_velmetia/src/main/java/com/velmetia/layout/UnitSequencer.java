package com.velmetia.layout;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.layout2.Accumulator;
import com.velmetia.layout2.Layerer;
import com.velmetia.layout2.LayoutOptions;
import com.velmetia.layout2.PhaseRunner;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeMap;

/**
 * Puts all nodes into one layer, so the graph is layered as one unit, whatever its components.
 */
class UnitSequencer implements LayerAssigner2, Layerer {
	public int assignLayer(GraphLayoutBase graph, NodeMap layerMap, EdgeList backEdges) {
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			layerMap.setInt(nc.node(), 0);
		}
		return 1;
	}

	public void assignLayers(GraphLayoutBase graph, Accumulator layers, LayoutOptions options) {
		new PhaseRunner(this).run(graph, layers, options);
	}
}
