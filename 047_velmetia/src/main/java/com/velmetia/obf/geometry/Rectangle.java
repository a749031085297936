package com.velmetia.obf.geometry;

/**
 * An axis-parallel rectangle whose top-left corner is read as its location.
 */
public class Rectangle extends Rectangle2 {

	public Rectangle(double x, double y, double width, double height) {
		super(x, y, width, height);
	}

	public Point getLocation() {
		return getOrigin();
	}
}
