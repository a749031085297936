package com.velmetia.layout2;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;

import java.util.HashMap;
import java.util.Map;

/**
 * Places the nodes marked under HierarchicLayouter.INCREMENTAL_NODES_KEY into the layers that
 * stand: a node goes into the layer below the lowest layer of its placed predecessors (the first
 * layer if it has none), and a new layer is added at the bottom where that layer is missing. The
 * marked nodes are placed predecessors first as far as their edges allow.
 */
class DefaultIncrementalLayerer implements Layerer {
	public void assignLayers(GraphLayoutBase graph, Accumulator layers, LayoutOptions options) {
		DataMap2 marks = graph.getDataProvider(HierarchicLayouter.INCREMENTAL_NODES_KEY);
		Map layerOf = new HashMap();
		for (int i = 0; i < layers.size(); i++) {
			for (NodeCursor nc = layers.getLayer(i).getNodes().nodes(); nc.ok(); nc.next()) {
				layerOf.put(nc.node(), Integer.valueOf(i));
			}
		}
		NodeList open = new NodeList();
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			if (marks != null && marks.getBool(nc.node()) && !layerOf.containsKey(nc.node())) {
				open.add(nc.node());
			}
		}
		while (!open.isEmpty()) {
			Node next = null;
			for (NodeCursor nc = open.nodes(); nc.ok() && next == null; nc.next()) {
				if (!hasOpenPredecessor(nc.node(), open)) {
					next = nc.node();
				}
			}
			if (next == null) {
				// the open nodes close a cycle: the first goes first
				next = open.firstNode();
			}
			open.remove(next);
			int layer = 0;
			for (EdgeCursor ec = next.inEdges(); ec.ok(); ec.next()) {
				Integer l = (Integer) layerOf.get(ec.edge().source());
				if (l != null) {
					layer = Math.max(layer, l.intValue() + 1);
				}
			}
			while (layer >= layers.size()) {
				layers.insertLayer((byte) 0, layers.size());
			}
			layers.getLayer(layer).addNode(next);
			layerOf.put(next, Integer.valueOf(layer));
		}
	}

	private static boolean hasOpenPredecessor(Node v, NodeList open) {
		for (EdgeCursor ec = v.inEdges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			if (e.source() != v && open.contains(e.source())) {
				return true;
			}
		}
		return false;
	}
}
