package com.velmetia.obf.curves;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.graph.ListCell;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.PointList;
import com.velmetia.obf.layout.Layer;
import com.velmetia.obf.layout.LayoutContext;

import java.util.Comparator;

/**
 * Takes the nodes of each segment in the comparator's order and moves each one that overlaps the
 * one before it to the right, just past it; the order stays.
 */
class SpatialList {
	private Comparator comparator;

	void setComparator(Comparator comparator) {
		this.comparator = comparator;
	}

	void solve(GraphLayoutBase graph, Layer segments, LayoutContext lookup, LayoutContext context) {
		for (int i = 0; i < segments.size(); i++) {
			PointList nodes = new PointList(segments.get(i).getPoints());
			nodes.sort(comparator);
			double free = -Double.MAX_VALUE;
			for (ListCell cell = nodes.firstCell(); cell != null; cell = cell.succ()) {
				Node node = (Node) cell.getInfo();
				if (graph.getX(node) < free) {
					graph.setPosition(node, free, graph.getY(node));
				}
				free = graph.getX(node) + graph.getWidth(node);
			}
		}
	}
}
