package com.velmetia.obf.labeling;

/**
 * A label of an edge: its size, its place on the edge (the low three bits of the position: 1 near
 * the source, 2 near the target, anything else in the middle) and its location once placed.
 */
public class Label {
	private final double width;
	private final double height;
	private final int position;
	private double x;
	private double y;

	public Label(double width, double height, int position) {
		this.width = width;
		this.height = height;
		this.position = position;
	}

	public int getPosition() {
		return position;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	public void setLocation(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
