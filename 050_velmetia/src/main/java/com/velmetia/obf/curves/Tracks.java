package com.velmetia.obf.curves;

import com.velmetia.labels.NodeBox;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.ListCell;
import com.velmetia.obf.graph.PathList;

/**
 * The port segments of one node: on each side a middle (A), a leading (B, from the side's first
 * corner in clockwise order) and a trailing (C, from its last corner) segment, and the edges
 * routed at the node.
 */
class Tracks {
	private final Segment[] segments = new Segment[12];
	private final PathList edges = new PathList();

	Tracks(NodeBox box) {
		for (int side = 0; side < 4; side++) {
			segments[side] = new Segment(box, side, false);
			segments[4 + side] = new Segment(box, side, false);
			segments[8 + side] = new Segment(box, side, true);
		}
	}

	Segment getTrackA(int side) {
		return segments[side];
	}

	Segment getTrackB(int side) {
		return segments[4 + side];
	}

	Segment getTrackC(int side) {
		return segments[8 + side];
	}

	double getSideLength(int side) {
		return segments[side].sideLength();
	}

	void addEdge(Edge edge) {
		edges.addLast(edge);
	}

	PathList getEdges() {
		return edges;
	}

	ListCell getEdgeHead() {
		return edges.getHead();
	}
}
