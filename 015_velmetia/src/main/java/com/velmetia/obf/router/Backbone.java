package com.velmetia.obf.router;

import com.velmetia.obf.graph.Node;

import java.awt.geom.Rectangle2D;

/**
 * A bus line the track router is asked to join the bus nodes to: a node at its middle stands for
 * it, its range is the segment itself.
 */
class Backbone extends BusRequest {
	private final Line segment;

	Backbone(Node node, Line segment, double thickness) {
		super(node, segment.getY1() == segment.getY2(), segment.getY1() == segment.getY2() ? segment.getY1() : segment.getX1(),
				new Rectangle2D.Double(segment.bounds().getX(), segment.bounds().getY(), segment.bounds().getWidth(), segment.bounds().getHeight()),
				thickness, false);
		this.segment = segment;
	}

	Line getSegment() {
		return segment;
	}
}
