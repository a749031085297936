package com.velmetia.obf.treelayout;

import java.awt.geom.Point2D;

/**
 * Where a parent goes against the row of its children (a top-level class, so that the edge
 * directions of labels.Direction keep their name in the placers that import them).
 */
public final class Direction {
	/** The parent stays where the placer put it, at the start of the row. */
	public static final Direction DEFAULT = new Direction();

	private Direction() {
	}

	/**
	 * Sets offset to the move that puts the parent in its place.
	 */
	public void placeParent(LayoutNode parent, Point2D.Double offset, double spacing) {
		offset.setLocation(0, 0);
	}
}
