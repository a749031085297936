package com.velmetia.labels;

import com.velmetia.obf.geometry.LabelBox;

/**
 * The layout of a label: its box, relative to the center of the node or the source node of the
 * edge it belongs to, and its placement flags.
 */
public class Bend {
	private LabelBox geometry;
	private final byte placementFlags;

	public Bend(LabelBox geometry) {
		this(geometry, (byte) 0);
	}

	public Bend(LabelBox geometry, byte placementFlags) {
		this.geometry = geometry;
		this.placementFlags = placementFlags;
	}

	public LabelBox getGeometry() {
		return geometry;
	}

	public void setGeometry(LabelBox geometry) {
		this.geometry = geometry;
	}

	public byte getPlacementFlags() {
		return placementFlags;
	}

	public double getX() {
		return geometry.getBounds().getX();
	}

	public double getY() {
		return geometry.getBounds().getY();
	}

	/**
	 * Moves the label so that the top-left corner of its bounds is at (x, y).
	 */
	public void setLocation(double x, double y) {
		geometry.shift(x - getX(), y - getY());
	}

	public double getWidth() {
		return geometry.getWidth();
	}

	public double getHeight() {
		return geometry.getHeight();
	}
}
