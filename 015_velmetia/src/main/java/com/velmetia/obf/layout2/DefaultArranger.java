package com.velmetia.obf.layout2;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.layout.hierarchic.ClassicLayerSequencer;
import com.velmetia.layout2.Accumulator;
import com.velmetia.layout2.Arranger;
import com.velmetia.layout2.Callback;
import com.velmetia.layout2.LayoutOptions;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.graph.NodeMap;

/**
 * Orders the nodes of each layer so that edges between the layers cross little: the layers go
 * through the hierarchic layouter's classic layer sequencer and come back in its order.
 */
public class DefaultArranger implements Arranger {

	public void arrange(GraphLayoutBase graph, Accumulator acc, LayoutOptions lo, Callback cb) {
		NodeMap layerOf = graph.createNodeMap();
		for (int i = 0; i < acc.size(); i++) {
			for (NodeCursor nc = acc.getLayer(i).getNodes().nodes(); nc.ok(); nc.next()) {
				layerOf.setInt(nc.node(), i);
			}
		}
		NodeList[] order = new ClassicLayerSequencer().calculateRoutes(graph, layerOf, acc.size());
		for (int i = 0; i < acc.size(); i++) {
			acc.getLayer(i).setNodes(order[i]);
		}
		graph.disposeNodeMap(layerOf);
	}
}
