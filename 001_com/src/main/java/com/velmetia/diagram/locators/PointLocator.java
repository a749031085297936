package com.velmetia.diagram.locators;

import org.eclipse.draw2d.Locator;
import org.eclipse.draw2d.geometry.Point;

/**
 * A Locator whose computed placement can be shifted by a settable offset, relative to the anchor
 * point it computes.
 */
public interface PointLocator extends Locator {

	/**
	 * Method to get a point which represents any offset to the calculated 
	 * position relative to the reference point (the anchor point for the
	 * placed figure).
	 * @return The offset point relative to the reference point where the
	 * placed figure will be positioned in relation to the anchored figure
	 */
	public Point getOffset();
	
	/**
	 * Method to set an offset point <i>relative to the reference point</i> (the
	 * anchor point for the figure represented by this figure).
	 * @param offsetPt The point, representing the offset of this locator
	 */
	public void setOffset(Point offsetPt);
}
