/*
 * Stand-in for org.eclipse.draw2d.AbstractPointListShape, which the served Draw2D 3.2 jar lacks
 * (it came with Draw2D 3.5): a shape whose outline is given by a list of points.
 */
package org.eclipse.draw2d;

import org.eclipse.draw2d.geometry.PointList;

/**
 * A shape defined by a point list.
 */
public abstract class AbstractPointListShape extends Shape {

	private final PointList points = new PointList();

	/**
	 * The points of the shape, in order.
	 */
	public PointList getPoints() {
		return points;
	}
}
