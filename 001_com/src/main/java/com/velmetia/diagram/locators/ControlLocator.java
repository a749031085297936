/*
 * Places a figure beside an SWT control. The figure is first centered on the control's center,
 * then pushed outward along the relative-position directions until a gap separates their edges.
 */
package com.velmetia.diagram.locators;

import org.eclipse.draw2d.AbstractLocator;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;

public class ControlLocator extends AbstractLocator {

	private final Control control;
	
	public ControlLocator(Control control) {
		this(control, PositionConstants.WEST);
	}
	
	public ControlLocator(Control control, int position) {
		this.control = control;
		setGap(5);
		setRelativePosition(position);
	}
	
	/**
	 * Control bounds are used untranslated, so the center is in the coordinates of the control's
	 * parent.
	 */
	protected Point getReferencePoint() {
		Rectangle ref = control.getBounds();
		return new Point(ref.x + ref.width / 2, ref.y + ref.height / 2);
	}

	protected org.eclipse.draw2d.geometry.Rectangle getNewBounds(Dimension preferredSize, Point location) {
		org.eclipse.draw2d.geometry.Rectangle r =  new org.eclipse.draw2d.geometry.Rectangle(location, preferredSize);
		org.eclipse.swt.graphics.Point p = control.getSize();
		r.x -= r.width / 2;
		r.y -= r.height / 2;
		
		// North is checked before south, and west before east. Example: control 100 wide, figure
		// 20 wide, WEST, gap 5: x shifts by -(50 + 10 + 5) = -65, which leaves 5 pixels between
		// the figure's right edge and the control's left edge.
		int xDir = 0, yDir = 0;
		int pos = this.getRelativePosition();
		if ((pos & PositionConstants.NORTH) != 0) {
			yDir = -1;
		} else if ((pos & PositionConstants.SOUTH) != 0) {
			yDir = 1;
		}
		
		if ((pos & PositionConstants.WEST) != 0) {
			xDir = -1;
		} else if ((pos & PositionConstants.EAST) != 0) {
			xDir = 1;
		}
		
		r.x += xDir * (p.x / 2 + r.width / 2 + getGap());
		r.y += yDir * (p.y / 2 + r.height / 2 + getGap());
		return r;
	}
}
