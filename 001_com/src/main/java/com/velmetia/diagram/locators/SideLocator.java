/*
 * Places a figure just outside one side or corner of a reference figure, overlapping its edge by
 * one pixel, then shifts it by a fixed offset. getReferencePoint picks the matching point on the
 * reference's box, or on its content figure for an OverlayProvider. getNewBounds then anchors the
 * figure so it extends outward from that point. Any other side value uses the box center and
 * applies no anchoring shift.
 */
package com.velmetia.diagram.locators;

import com.velmetia.obf.figures.OverlayProvider;
import org.eclipse.draw2d.AbstractLocator;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

public class SideLocator extends AbstractLocator {

	private final int side;
	private final IFigure reference;
	private final int xOffset;
	private final int yOffset;
	
	public SideLocator(IFigure ref, int side) {
		this(ref, side, 0, 0);
	}
	
	public SideLocator(IFigure ref, int side, int xOffset, int yOffset) {
		this.reference = ref;
		this.side = side;
		this.xOffset = xOffset;
		this.yOffset = yOffset;
	}
	
	protected Rectangle getNewBounds(Dimension preferredSize, Point location) {
		Rectangle ref = reference.getBounds().getCopy();
		// A width or height of -1 is taken from the reference figure's own bounds rather than from
		// the box.
		if (preferredSize.width == -1) {
			preferredSize.width = ref.width;
		}
		if (preferredSize.height == -1) {
			preferredSize.height = ref.height;
		}
		Rectangle r =  new org.eclipse.draw2d.geometry.Rectangle(location, preferredSize);
		// Example: NORTH with reference point (150, 100) and a 20 by 10 figure gives top-left
		// (140, 91). The figure spans rows 91 to 100, so its bottom row lies on the reference's
		// top edge.
		switch (side) {
			case PositionConstants.NORTH: {
				r.translate(-preferredSize.width / 2, -preferredSize.height + 1);
				break;
			}
			case PositionConstants.SOUTH: {
				r.translate(-preferredSize.width / 2, -1);				
				break;
			}
			case PositionConstants.WEST: {
				r.translate(-preferredSize.width + 1, -preferredSize.height / 2);				
				break;
			}
			case PositionConstants.NORTH_WEST: {
				r.translate(-preferredSize.width + 1, -preferredSize.height + 1);
				break;
			}
			case PositionConstants.SOUTH_WEST: {
				r.translate(-preferredSize.width + 1, -1);
				break;
			}
			case PositionConstants.EAST: {
				r.translate(-1, -preferredSize.height / 2);
				break;
			}
			case PositionConstants.NORTH_EAST: {
				r.translate(-1, -preferredSize.height + 1);
				break;
			}
			case PositionConstants.SOUTH_EAST: {
				r.translate(-1, -1);
				break;
			}
		}
		r.translate(xOffset, yOffset);
		return r;
	}
	

	protected Point getReferencePoint() {
		Point p = null;
		Rectangle box = getBox();
		switch (side) {
			case PositionConstants.NORTH: {
				p = box.getTop();
				break;
			}
			case PositionConstants.SOUTH: {
				p = box.getBottom();
				break;
			}
			case PositionConstants.WEST: {
				p = box.getLeft();
				break;
			}
			case PositionConstants.NORTH_WEST: {
				p = box.getLocation();
				break;
			}
			case PositionConstants.SOUTH_WEST: {
				p = box.getBottomLeft();
				break;
			}
			case PositionConstants.EAST: {
				p = box.getRight();
				break;
			}
			case PositionConstants.NORTH_EAST: {
				p = box.getTopRight();
				break;
			}
			case PositionConstants.SOUTH_EAST: {
				p = box.getBottomRight();
				break;
			}
			default: {
				p = box.getCenter();
				break;
			}
		}
		// The point is translated with the reference figure even when the box came from its
		// content figure.
		getReference().translateToAbsolute(p);
		return p;
	}
	
	/**
	 * Returns a copy, so callers may change it without moving any figure.
	 */
	protected Rectangle getBox() {
		Rectangle box = null;
		if (reference instanceof OverlayProvider) {
			box = ((OverlayProvider) reference).getContentFigure().getBounds().getCopy();
		} else {
			box = reference.getBounds().getCopy();			
		}
		return box;
	}

	protected int getXOffset() {
		return xOffset;
	}

	protected int getYOffset() {
		return yOffset;
	}

	protected int getSide() {
		return side;
	}

	protected IFigure getReference() {
		return reference;
	}

}
