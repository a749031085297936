package com.velmetia.obf.geom;

import com.velmetia.obf.geometry.Rectangle2;

/**
 * An axis-parallel rectangle: upper left corner, width and height.
 */
public class Rect extends Rectangle2 {

	public Rect(double x, double y, double width, double height) {
		super(x, y, width, height);
	}
}
