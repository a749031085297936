package com.velmetia.obf.hierarchic;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.graph.Node;

import java.util.Comparator;

/**
 * The order of the nodes within a layer: from left to right as they stand in the drawing.
 */
public class OrderingPolicy {

	public Comparator comparator(final GraphLayoutBase graph) {
		return new Comparator() {
			public int compare(Object a, Object b) {
				return Double.compare(graph.getCenterX((Node) a), graph.getCenterX((Node) b));
			}
		};
	}
}
