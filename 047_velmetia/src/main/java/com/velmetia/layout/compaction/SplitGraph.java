package com.velmetia.layout.compaction;

import com.velmetia.obf.graph.DoubleMap;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeMap;
import com.velmetia.obf.graph.Graph;

/**
 * The constraint graph a node splitter builds: a coordinate for every node, and for every edge
 * (u, v) the length v keeps at least right of u. It carries its layout data itself.
 */
public class SplitGraph extends Graph {
	private DoubleMap coordinates = createNodeMap();
	private final EdgeMap lengths = createEdgeMap();

	public SplitGraph getLayoutData() {
		return this;
	}

	public DoubleMap getCoordinates() {
		return coordinates;
	}

	public void setCoordinates(DoubleMap coordinates) {
		this.coordinates = coordinates;
	}

	public double getLength(Edge e) {
		return lengths.getDouble(e);
	}

	Edge createConstraint(com.velmetia.obf.graph.Node u, com.velmetia.obf.graph.Node v, double length) {
		Edge e = createEdge(u, v);
		lengths.setDouble(e, length);
		return e;
	}
}
