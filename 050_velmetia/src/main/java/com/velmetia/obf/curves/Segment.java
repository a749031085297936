package com.velmetia.obf.curves;

import com.velmetia.labels.NodeBox;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.PathList;

/**
 * The ports on one part of a node side (sides 0 north, 1 east, 2 south, 3 west). Positions run
 * clockwise from the side's first corner, or back from its last corner for a trailing part; a
 * point lies the given distance outside the side. Reads the box live, so a moved node moves its
 * points.
 */
class Segment extends AbstractTrackLayout {
	private final NodeBox box;
	private final int side;
	private final boolean fromEnd;

	Segment(NodeBox box, int side, boolean fromEnd) {
		this.box = box;
		this.side = side;
		this.fromEnd = fromEnd;
	}

	double sideLength() {
		return (side & 1) == 0 ? box.getWidth() : box.getHeight();
	}

	private double along(double position) {
		return fromEnd ? sideLength() - position : position;
	}

	public double mapX(double position, double across) {
		switch (side) {
		case 0:
			return box.getX() + along(position);
		case 1:
			return box.getX() + box.getWidth() + across;
		case 2:
			return box.getX() + box.getWidth() - along(position);
		default:
			return box.getX() - across;
		}
	}

	public double mapY(double position, double across) {
		switch (side) {
		case 0:
			return box.getY() - across;
		case 1:
			return box.getY() + along(position);
		case 2:
			return box.getY() + box.getHeight() + across;
		default:
			return box.getY() + box.getHeight() - along(position);
		}
	}

	int portCount() {
		return edgeCount();
	}

	/**
	 * The ports are this far apart, and the segment ends this far after its last port.
	 */
	void setPortDistance(double distance) {
		setPitchAndTail(distance);
	}

	/**
	 * Where the next segment's first port goes: the start offset if this one has no ports.
	 */
	double getEndOffset() {
		return getStartExtentWithTail();
	}

	void append(Edge edge) {
		addEdge(edge);
	}

	void prepend(Edge edge) {
		getEdgeList().addFirst(edge);
	}

	PathList getEdges() {
		return getEdgeList();
	}

	double getBasePosition() {
		return baseX;
	}

	/**
	 * The point of the next port position, moved along by shift, at the distance across.
	 */
	Point nextPoint(double across, double shift) {
		return createPoint(nextPosition() + shift, across);
	}
}
