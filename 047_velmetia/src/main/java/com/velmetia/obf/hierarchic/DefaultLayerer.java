package com.velmetia.obf.hierarchic;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.layout.LayerAssigner;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeMap;
import com.velmetia.obf.layout.Layer;
import com.velmetia.obf.layout.LayoutContext;
import com.velmetia.obf.layout.Layerer;

/**
 * The layered layout's default layering: the layer assigner breaks the cycles (reversing edges
 * for the time of the layering) and numbers the layers; the nodes go into the layers after the
 * ones that are there.
 */
public class DefaultLayerer implements Layerer {

	public void layer(GraphLayoutBase graph, Layer layers, LayoutContext context) {
		NodeMap layerOf = graph.createNodeMap();
		EdgeList reversed = new EdgeList();
		int count = new LayerAssigner().assignLayer(graph, layerOf, reversed);
		for (EdgeCursor ec = reversed.edges(); ec.ok(); ec.next()) {
			graph.reverseEdge(ec.edge());
		}
		int first = layers.size();
		for (int i = 0; i < count; i++) {
			layers.insert((byte) 0, first + i);
		}
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			layers.get(first + layerOf.getInt(nc.node())).addNode(nc.node());
		}
		graph.disposeNodeMap(layerOf);
	}
}
