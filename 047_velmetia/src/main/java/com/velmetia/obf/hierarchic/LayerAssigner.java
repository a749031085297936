package com.velmetia.obf.hierarchic;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.layout.Layer;
import com.velmetia.obf.layout.LayoutContext;

import java.util.Comparator;

/**
 * Puts the nodes into layers by where they stand in the drawing: taken top-down, a node whose top
 * lies less than the minimum distance below the layer above joins it, else it opens a new layer.
 * The new layers go after the ones that are there.
 */
public class LayerAssigner {
	private double minimumDistance;

	public void setMinimumDistance(double minimumDistance) {
		this.minimumDistance = minimumDistance;
	}

	public void assignLayers(final GraphLayoutBase graph, Layer layers, LayoutContext context) {
		NodeList nodes = new NodeList(graph.nodes());
		nodes.sort(new Comparator() {
			public int compare(Object a, Object b) {
				return Double.compare(graph.getY((Node) a), graph.getY((Node) b));
			}
		});
		int layer = layers.size() - 1;
		int first = layers.size();
		double bottom = 0;
		for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
			Node n = nc.node();
			if (layer < first || graph.getY(n) >= bottom + minimumDistance) {
				layers.insert((byte) 0, ++layer);
				bottom = graph.getY(n) + graph.getHeight(n);
			} else {
				bottom = Math.max(bottom, graph.getY(n) + graph.getHeight(n));
			}
			layers.get(layer).addNode(n);
		}
	}
}
