package com.velmetia.diagrams.locators;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Locator;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * A simple locator that fixes a figure at a given Point, relative to
 * its container.
 * <p>
 *
 */
public class FixedPointLocator implements Locator {

	private Point location;
	
	/**
	 * Constructs a new locator.
	 * @param p The point to adjust for.
	 */
	public FixedPointLocator(Point p) {
		this.location = p;
	}
	
	public void relocate(IFigure target) {
		Dimension dim = target.getPreferredSize();
		// The stored Point is held without copying, so caller changes to it move the figure on the
		// next relocate; the size is re-read from the preferred size each time.
		target.setBounds(new Rectangle(location, dim));
	}

	/**
	 * Gets the point used to place this element.
	 * @return
	 */
	public Point getLocation() {
		return location;
	}

	/**
	 * Sets the fixed point to use for positioning. 
	 * @param location
	 */
	public void setLocation(Point location) {
		this.location = location;
	}

	
	
}
