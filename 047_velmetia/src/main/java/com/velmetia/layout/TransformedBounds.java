package com.velmetia.layout;

import com.velmetia.labels.NodeBox;
import com.velmetia.obf.layout.LayoutGeometry.Direction;
import com.velmetia.obf.layout.LayoutGeometry.Transform;

/**
 * Axis-aligned box of a bounding box after a transform, with width and height kept non-negative.
 */
class TransformedBounds {
	TransformedBounds(
		final Transform t,
		final NodeBox bb)
	{
		transform= t;
		bounds= bb;
		// Size and corner are transformed as separate vectors, so a flipping transform can yield a
		// negative size.
		final Direction z= Direction.of(bb.getWidth(), bb.getHeight()).transform(t);
		width= z.component(0);
		height= z.component(1);
		final Direction origin= Direction.of(bb.getX(), bb.getY()).transform(t);
		minX= origin.component(0);
		minY= origin.component(1);
		// Example: minX 30 and width -10 become minX 20 and width 10.
		if( width < 0) {
			minX+= width;
			width= -width;
		}
		if( height < 0) {
			minY+= height;
			height= -height;
		}
	}

	public double edge(Direction edge) {
		if( edge.equals(Direction.TOP)) {
			return getY();
		} else if( edge.equals(Direction.BOTTOM)) {
			return getY() + getHeight();
		} else if( edge.equals(Direction.LEFT)) {
			return getMinX();
		} else if( edge.equals(Direction.RIGHT)) {
			return getMinX() + getWidth();
		}
		// Only the four sides are accepted; any other direction throws.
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

	Transform getTransform() {
		return transform;
	}

	NodeBox getBoundingBox() {
		return bounds;
	}

	private Transform transform;
	private double width;
	private double height;
	private NodeBox bounds;
	private double minX;
	private double minY;

}
