/*
 * Places a figure beside an SWT control, defaulting to its west side with a 5-pixel gap.
 * getReferencePoint supplies the control's center, and getNewBounds centers the figure's preferred
 * size there, then pushes it outward along each axis named by the position bits.
 */
package com.velmetia.diagrams.locators;

import org.eclipse.draw2d.AbstractLocator;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;

/**
 * A relative locator for an SWT control.
 * 
 */
public class ControlRelativeLocator extends AbstractLocator {
	
	private final Control control;
	
	public ControlRelativeLocator(Control c) {
		this(c, PositionConstants.WEST);
	}
	
	public ControlRelativeLocator(Control c, int position) {
		control = c;
		setGap(5);
		setRelativePosition(position);
	}
	
	
	
	
	protected Point getReferencePoint() {
		Rectangle r = control.getBounds();
		return new Point(r.x + r.width / 2, r.y + r.height / 2);
	}

	protected org.eclipse.draw2d.geometry.Rectangle getNewBounds(
			Dimension preferredSize, Point reference) {
		org.eclipse.draw2d.geometry.Rectangle r = new org.eclipse.draw2d.geometry.Rectangle(reference, preferredSize);
		
		org.eclipse.swt.graphics.Point size = control.getSize();
	
		r.x -= r.width / 2;
		r.y -= r.height / 2;
		
		int xMove = 0;
		int yMove = 0;

		int position = getRelativePosition();
		// North is tested before south and west before east, so a value carrying both opposing
		// bits moves the figure only north or west.
		if ((position & PositionConstants.NORTH) != 0)
			yMove = -1;
		else if ((position & PositionConstants.SOUTH) != 0)
			yMove = 1;

		if ((position & PositionConstants.WEST) != 0)
			xMove = -1;
		else if ((position & PositionConstants.EAST) != 0)
			xMove = 1;
		
		// A 100x40 control, a 20x10 figure, gap 5 and WEST shifts x by -(50+10+5), leaving the
		// figure's right edge 5 pixels left of the control.
		r.x += xMove * (((size.x / 2) + r.width / 2) + getGap());
		r.y += yMove * (((size.y / 2) + r.height / 2) + getGap());
		
		return r;
	}

}
