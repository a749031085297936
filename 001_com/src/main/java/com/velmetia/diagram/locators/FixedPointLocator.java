package com.velmetia.diagram.locators;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Locator;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * 
 * This class locates a figure at a give point location.  Any offset could be
 * specified with the point location itself.
 *
 */
public class FixedPointLocator implements Locator {

	/**
	 * The Point is kept as given, not copied, so changing it moves the figure on the next
	 * relocate.
	 */
	private Point location;
	
	public FixedPointLocator(Point location) {
		this.location = location;
	}
	/**
	 * @see org.eclipse.draw2d.Locator#relocate(org.eclipse.draw2d.IFigure)
	 */
	@Override
	public void relocate(IFigure target) {
		// The location is the top-left corner, and the size is always the target's preferred size.
		Dimension prefSize = target.getPreferredSize();
		target.setBounds(new Rectangle(location, prefSize));

	}

	public Point getLocation() {
		return location;
	}

	public void setLocation(Point location) {
		this.location = location;
	}
}
