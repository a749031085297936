package com.velmetia.obf.curves;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.layout.Layer;
import com.velmetia.obf.layout.LayoutContext;

import java.util.Comparator;

/**
 * Orders the edges at a node by one of their ends (the target end if byTarget, else the source
 * end): by that end node's layer and place in its layer, or by the side (-1 west, 0 middle, 1
 * east) and order its port got at that node. The arrays are read as they are when comparing, so
 * sides given later count.
 */
final class PortOrder {
	private final int[] layer;
	private final int[] order;
	private final byte[] sourceSide;
	private final int[] sourceOrder;
	private final byte[] targetSide;
	private final int[] targetOrder;

	private PortOrder(int[] layer, int[] order, byte[] sourceSide, int[] sourceOrder, byte[] targetSide,
			int[] targetOrder) {
		this.layer = layer;
		this.order = order;
		this.sourceSide = sourceSide;
		this.sourceOrder = sourceOrder;
		this.targetSide = targetSide;
		this.targetOrder = targetOrder;
	}

	static PortOrder forLayers(GraphLayoutBase layout, Layer layers, LayoutContext attributes, int[] layer,
			int[] order, byte[] sourceSide, int[] sourceOrder, byte[] targetSide, int[] targetOrder, byte first,
			byte second) {
		return forArrays(layer, order, sourceSide, sourceOrder, targetSide, targetOrder, first, second);
	}

	static PortOrder forArrays(int[] layer, int[] order, byte[] sourceSide, int[] sourceOrder, byte[] targetSide,
			int[] targetOrder, byte first, byte second) {
		return new PortOrder(layer, order, sourceSide, sourceOrder, targetSide, targetOrder);
	}

	Comparator<Edge> orderComparator(boolean byTarget) {
		return (a, b) -> {
			int na = (byTarget ? a.target() : a.source()).index();
			int nb = (byTarget ? b.target() : b.source()).index();
			int c = Integer.compare(layer[na], layer[nb]);
			return c != 0 ? c : Integer.compare(order[na], order[nb]);
		};
	}

	Comparator<Edge> sideComparator(boolean byTarget) {
		byte[] side = byTarget ? targetSide : sourceSide;
		int[] rank = byTarget ? targetOrder : sourceOrder;
		return (a, b) -> {
			int c = Integer.compare(side[a.index()], side[b.index()]);
			return c != 0 ? c : Integer.compare(rank[a.index()], rank[b.index()]);
		};
	}
}
