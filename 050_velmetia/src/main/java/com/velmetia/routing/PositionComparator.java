package com.velmetia.routing;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.graph.AttributeMap;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Node;

import java.util.Comparator;

/**
 * Orders the edges at a node. Mode 0 orders out-edges by their targets' positions in the layers,
 * mode 1 in-edges by their sources' positions; mode 3 orders out-edges by their source port's x,
 * mode 4 in-edges by their target port's x (the order of fixed ports along the node). Ties go
 * by the position of the edge's other end.
 */
class PositionComparator implements Comparator {
	private final AttributeMap positions;
	private final byte mode;

	PositionComparator(AttributeMap positions, byte mode) {
		this.positions = positions;
		this.mode = mode;
	}

	public int compare(Object o1, Object o2) {
		Edge e1 = (Edge) o1;
		Edge e2 = (Edge) o2;
		int result = 0;
		if (mode == 3) {
			result = Double.compare(portX(e1, true), portX(e2, true));
		} else if (mode == 4) {
			result = Double.compare(portX(e1, false), portX(e2, false));
		}
		if (result != 0) {
			return result;
		}
		boolean out = mode == 0 || mode == 3;
		Node n1 = out ? e1.target() : e1.source();
		Node n2 = out ? e2.target() : e2.source();
		return Double.compare(positions.getDouble(n1), positions.getDouble(n2));
	}

	private double portX(Edge edge, boolean source) {
		GraphLayoutBase graph = (GraphLayoutBase) edge.getGraph();
		return (source ? graph.getSourcePointAbs(edge) : graph.getTargetPointAbs(edge)).x;
	}
}
