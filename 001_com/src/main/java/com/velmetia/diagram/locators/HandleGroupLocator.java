/*
 * Lines up a group of handle figures along one side of a reference figure, in the order they were
 * added. setMouseLocation chooses the side from where the mouse lies against the reference's
 * nearest corner. relocate then places each handle on its own: the group extent is centered on
 * that side at a set distance, and the handle is shifted along it by its index. Both paths share
 * the handles list and the alignment.
 */
package com.velmetia.diagram.locators;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Locator;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

public class HandleGroupLocator implements Locator {

	/**
	 * List order is the handle order in the group, and addHandle keeps out duplicates.
	 */
	private List<IFigure> handles;
	private final IFigure reference;
	private int gap;
	private int alignment;
	private Point mouseLocation;
	private int distance;
	
	public HandleGroupLocator(IFigure ref) {
		this.handles = new ArrayList<IFigure>();
		this.reference = ref;
		gap = 5;		// 5 pixels gap
		alignment = PositionConstants.EAST;
		distance = 20;
	}
	
	public void addHandle(IFigure handle) {
		if (!handles.contains(handle)) {
			handles.add(handle);
		}
	}
	
	public void removeHandle(IFigure handle) {
		handles.remove(handle);
	}
	
	public void clearHandles() {
		handles.clear();
	}

	
	/**
	 * @see org.eclipse.draw2d.Locator#relocate(org.eclipse.draw2d.IFigure)
	 */
	@Override
	public void relocate(IFigure handle) {
		// The group extent is the handle count times this handle's preferred size, plus the gaps
		// between them.
		Dimension groupSize = calculateHandlesSize(handle);
		Point target = new Point();
		// The bounds are copied before translation, then moved from the reference's coordinates
		// through absolute ones into the handle's own.
		Rectangle refBounds = reference.getBounds().getCopy();
		reference.translateToAbsolute(refBounds);
		handle.translateToRelative(refBounds);
		reference.translateToAbsolute(target);
		handle.translateToRelative(target);
		
		switch (getAlignment()) {
			case PositionConstants.NORTH: {
				target = new Point(refBounds.getTop().x - groupSize.width / 2, refBounds.y - getDistance());
				break;
			}
			case PositionConstants.SOUTH: {
				target = new Point(refBounds.getBottom().x - groupSize.width / 2, refBounds.getBottom().y + getDistance());
				break;
			}
			case PositionConstants.WEST: {
				target = new Point(refBounds.getLeft().x - getDistance(), refBounds.getLeft().y - groupSize.height / 2);
				break;
			}
			case PositionConstants.EAST: {
				target = new Point(refBounds.getRight().x + getDistance(), refBounds.getRight().y - groupSize.height / 2);
				break;
			}
		}

		// For NORTH and WEST the target so far is where the handle should end, so it is moved back
		// by the handle's size. Example: top edge at y 100, distance 20, handle height 16: y
		// becomes 80 - 16 = 64, ending 20 pixels above the edge.
		Dimension hSize = handle.getPreferredSize();
		switch (getAlignment()) {
			case PositionConstants.NORTH: {
				target.translate(0, -hSize.height);
				break;
			}
			case PositionConstants.WEST: {
				target.translate(-hSize.width, 0);
				break;
			}
		}

		// Each handle is moved past the gaps and sizes of all handles before it. Example: index 2,
		// gap 5, two earlier handles 16 wide: 2 * 5 + 16 + 16 = 42 pixels. A handle not in the
		// list has index -1 and moves back by one gap.
		int handleIdx = handles.indexOf(handle);
		int translate = handleIdx * getGap();
		switch (getAlignment()) {
			case PositionConstants.NORTH:
			case PositionConstants.SOUTH: {
				for (int i = 0; i < handleIdx; i++) {
					translate = translate + handles.get(i).getPreferredSize().width;
				}
				target.translate(translate, 0);
				break;
			}
			case PositionConstants.WEST:
			case PositionConstants.EAST: {
				for (int i = 0; i < handleIdx; i++) {
					translate = translate + handles.get(i).getPreferredSize().height;
				}
				target.translate(0, translate);
				break;
			}
		}
		handle.setBounds(new Rectangle(target, handle.getPreferredSize()));
	}

	/**
	 * An empty list gives a zero size, and only the axis along the side grows. Example: three
	 * 16-pixel handles with gap 5 on NORTH or SOUTH give width 3 * 16 + 2 * 5 = 58 and height 0.
	 */
	private Dimension calculateHandlesSize(IFigure handle) {
		Dimension size = new org.eclipse.draw2d.geometry.Dimension();
		if (!handles.isEmpty()) {
			int width = handles.size() * handle.getPreferredSize().width; 
			int height = handles.size() * handle.getPreferredSize().height;
			switch (getAlignment()) {
				case PositionConstants.NORTH:
				case PositionConstants.SOUTH: {
					size.expand(width, 0);
					size.expand(new Dimension((handles.size() - 1) * getGap(), 0));
					break;
				}
				case PositionConstants.WEST:
				case PositionConstants.EAST: {
					size.expand(0, height);
					size.expand(0, (handles.size() - 1) * getGap());
					break;
				}
			}
		}
		return size;
	}
	
	public void setMouseLocation(Point loc) {
		// Points are compared by identity, so an equal but new Point still recomputes the
		// alignment. The point must not be null, because updateAlignment reads it.
		if (mouseLocation != loc) {
			this.mouseLocation = loc;
			updateAlignment();
		}
	}
	
	/**
	 * Determines from which side the handlegroup should appear.  This is based on the location of the mouse
	 * location.
	 */
	private void updateAlignment() {
		Point pt = null;
		int quadrant = 0;
		// The reference's bounds are used untranslated, so the mouse location must be in the same
		// coordinates. A point on the center row counts as north, and one on the center column as
		// east.
		Rectangle refBounds = reference.getBounds();
		// Find the corner of the reference figure in the quadrant of the mouse;
		// the edge at that corner which is closer to the mouse determines the
		// side of the handles.
		if (getMouseLocation().x < refBounds.getCenter().x) {
			// mouse left of the center
			if (getMouseLocation().y <= refBounds.getCenter().y) {
				quadrant = PositionConstants.NORTH_WEST;
				pt = refBounds.getLocation();
			} else {
				quadrant = PositionConstants.SOUTH_WEST;
				pt = refBounds.getBottomLeft();
			}
		} else {
			if (getMouseLocation().y <= refBounds.getCenter().y) {
				quadrant = PositionConstants.NORTH_EAST;
				pt = refBounds.getTopRight();
			} else {
				quadrant = PositionConstants.SOUTH_EAST;
				pt = refBounds.getBottomRight();
			}
		}

		// A larger horizontal distance to the corner picks the top or bottom side; otherwise, ties
		// included, the left or right. Example: bounds (100,100,100,100) and mouse (170,110) fall
		// in NORTH_EAST, and corner (200,100) gives dx 30 and dy 10, so NORTH.
		Dimension dist = pt.getDifference(getMouseLocation());		// compute absolute value of difference
		int dx = Math.abs(dist.width);
		int dy = Math.abs(dist.height);
		
		switch (quadrant) {
			case PositionConstants.SOUTH_WEST: {
				if (dx > dy) {
					setAlignment(PositionConstants.SOUTH);
				} else {
					setAlignment(PositionConstants.WEST);

				}
				break;
			}
			case PositionConstants.SOUTH_EAST: {
				if (dx > dy) {
					setAlignment(PositionConstants.SOUTH);
				} else {
					setAlignment(PositionConstants.EAST);

				}
				break;
			}
			case PositionConstants.NORTH_EAST: {
				if (dx > dy) {
					setAlignment(PositionConstants.NORTH);
				} else {
					setAlignment(PositionConstants.EAST);
				}
				break;
			}
			case PositionConstants.NORTH_WEST: {
				if (dx > dy) {
					setAlignment(PositionConstants.NORTH);
				} else {
					setAlignment(PositionConstants.WEST);
				}
				break;
			}
				
		}
		
	}

	public Point getMouseLocation() {
		return mouseLocation;
	}
	
	public void setGap(int gap) {
		this.gap = gap;
	}
	
	public int getGap() {
		return gap;
	}
	
	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}

	public int getAlignment() {
		return alignment;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}
	
	public int getDistance() {
		return distance;
	}
}
