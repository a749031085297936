package com.velmetia.layout;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;

/**
 * Gives the nodes of each layer their first positions along the layer: packed from the border
 * distance on, nodeDistance apart, in layer order. A fixed node keeps its current position. The
 * position of a node is its center.
 */
class CoordinateAssigner {
	private double borderDistance;
	private double nodeDistance;

	void setBorderDistance(double borderDistance) {
		this.borderDistance = borderDistance;
	}

	void setNodeDistance(double nodeDistance) {
		this.nodeDistance = nodeDistance;
	}

	void assign(GraphLayoutBase graph, NodeList[] layers, DataMap2 fixedNodes, DataMap2 coordinates) {
		for (int i = 0; i < layers.length; i++) {
			double x = borderDistance;
			for (NodeCursor nc = layers[i].nodes(); nc.ok(); nc.next()) {
				Node n = nc.node();
				double w = graph.getNodeWidth(n);
				if (fixedNodes != null && fixedNodes.get(n) != null) {
					coordinates.setDouble(n, graph.getCenterX(n));
					x = Math.max(x, graph.getCenterX(n) + w / 2 + nodeDistance);
				} else {
					coordinates.setDouble(n, x + w / 2);
					x += w + nodeDistance;
				}
			}
		}
	}
}
