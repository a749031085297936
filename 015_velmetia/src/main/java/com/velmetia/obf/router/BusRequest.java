package com.velmetia.obf.router;

import com.velmetia.obf.graph.Node;

import java.awt.geom.Rectangle2D;

/**
 * A bus line asked for: a node standing for it, horizontal or vertical at a coordinate, the range
 * its segment may take (config), its thickness, and whether its use costs a penalty.
 */
class BusRequest {
	private final Node node;
	private final boolean horizontal;
	private final double coordinate;
	private final Rectangle2D config;
	private final double thickness;
	private final boolean penalized;

	BusRequest(Node node, boolean horizontal, double coordinate, Rectangle2D config, double thickness, boolean penalized) {
		this.node = node;
		this.horizontal = horizontal;
		this.coordinate = coordinate;
		this.config = config;
		this.thickness = thickness;
		this.penalized = penalized;
	}

	Node getNode() {
		return node;
	}

	boolean isHorizontal() {
		return horizontal;
	}

	double getCoordinate() {
		return coordinate;
	}

	Rectangle2D getConfig() {
		return config;
	}

	double getThickness() {
		return thickness;
	}

	boolean isPenalized() {
		return penalized;
	}
}
