package com.velmetia.layout2;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.layout.LayerAssigner2;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeMap;

/**
 * Runs a layer assigner that numbers layers in a node map as a layerer of a layered layout: the
 * numbered layers are appended as new layers, and edges the assigner reversed are turned back.
 */
public class PhaseRunner implements Layerer {
	private final LayerAssigner2 delegate;

	public PhaseRunner(LayerAssigner2 delegate) {
		this.delegate = delegate;
	}

	public LayerAssigner2 getDelegate() {
		return delegate;
	}

	public void assignLayers(GraphLayoutBase graph, Accumulator layers, LayoutOptions options) {
		run(graph, layers, options);
	}

	public void run(GraphLayoutBase graph, Accumulator layers, LayoutOptions options) {
		NodeMap layerMap = graph.createNodeMap();
		EdgeList reversed = new EdgeList();
		int count = delegate.assignLayer(graph, layerMap, reversed);
		for (EdgeCursor ec = reversed.edges(); ec.ok(); ec.next()) {
			graph.reverseEdge(ec.edge());
		}
		int first = layers.size();
		for (int i = 0; i < count; i++) {
			layers.insertLayer((byte) 0, first + i);
		}
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			layers.getLayer(first + layerMap.getInt(nc.node())).addNode(nc.node());
		}
		graph.disposeNodeMap(layerMap);
	}
}
