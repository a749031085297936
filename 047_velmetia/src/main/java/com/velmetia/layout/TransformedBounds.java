/*
 * Holds a node box mapped through a layout transform as an axis-aligned rectangle, and keeps both
 * the transform and the untransformed box. The size and the origin are transformed separately, and
 * the result is normalized once, so every accessor reads stored values.
 */
package com.velmetia.layout;

import com.velmetia.labels.NodeBox;
import com.velmetia.obf.treelayout.Flags.LayoutOption;
import com.velmetia.obf.treelayout.Flags.Vector2;

class TransformedBounds {
	TransformedBounds(
		final LayoutOption t,
		final NodeBox bb)
	{
		transform= t;
		bounds= bb;
		final Vector2 z= Vector2.of(bb.getWidth(), bb.getHeight()).apply(t);
		width= z.get(0);
		height= z.get(1);
		final Vector2 origin= Vector2.of(bb.getX(), bb.getY()).apply(t);
		minX= origin.get(0);
		minY= origin.get(1);
		// A mirroring transform yields a negative extent. Shifting the minimum by it and flipping
		// the sign keeps width and height non-negative: origin x 10 with width -4 becomes min x 6
		// and width 4.
		if( width < 0) {
			minX+= width;
			width= -width;
		}
		if( height < 0) {
			minY+= height;
			height= -height;
		}
	}

	/**
	 * TOP and LEFT give the minimum coordinate, and BOTTOM and RIGHT add the extent to it. Any
	 * other vector throws.
	 */
	public double edge(Vector2 edge) {
		if( edge.equals(Vector2.TOP)) {
			return getY();
		} else if( edge.equals(Vector2.BOTTOM)) {
			return getY() + getHeight();
		} else if( edge.equals(Vector2.LEFT)) {
			return getMinX();
		} else if( edge.equals(Vector2.RIGHT)) {
			return getMinX() + getWidth();
		}
		throw new IllegalArgumentException("Invalid direction " + edge);
	}

	public double getHeight() {
		return height;
	}

	public double getWidth() {
		return width;
	}

	public double getX() {
		return minX;
	}

	public double getMinX() {
		return minX;
	}

	public double getY() {
		return minY;
	}

	public double getMinY() {
		return minY;
	}

	public double getMaxX() {
		return minX + width;
	}

	public double getMaxY() {
		return minY + height;
	}

	public double getCenterX() {
		return minX + width / 2.0;
	}

	LayoutOption getTransform() {
		return transform;
	}

	NodeBox getBoundingBox() {
		return bounds;
	}

	private LayoutOption transform;
	private double width;
	private double height;
	private NodeBox bounds;
	private double minX;
	private double minY;

}
