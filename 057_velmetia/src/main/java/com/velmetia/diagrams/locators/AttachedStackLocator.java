package com.velmetia.diagrams.locators;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Locator;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Provides a way to stack figures against another figure. Figures will stack
 * horizontally or vertically depending on their nearest side from an
 * anchor point.
 * <p>
 * If the stacking side is north or south, figures are placed side by side
 * horizontally. If the stacking side is west or east, figures are placed one
 * below the other.
 * <p>
 * The stacking order is the order in which figures were added.
 * 
 */
public class AttachedStackLocator implements Locator {

	// Figures in stacking order
	private List<IFigure> figures = new ArrayList<IFigure>();

	/**
	 * Compared by reference in setAnchorPoint, and read in updateSide in the same coordinates as
	 * the target's bounds.
	 */
	private Point anchorPoint;

	private final IFigure target;
	private int spacing = 5;
	/**
	 * East is used until an anchor point is set and updateSide picks a side.
	 */
	private int side = PositionConstants.EAST;
	private int margin = 20;

	/**
	 * Constructs a new stack locator.
	 * 
	 * @param target
	 *            Target figure figures will be stacked against.
	 */
	public AttachedStackLocator(IFigure target) {
		this.target = target;
	}

	/**
	 * Adds a figure for stacking, unless it is already present. Maintains
	 * original order.
	 * 
	 * @see java.util.List#add(java.lang.Object)
	 */
	public void addFigure(IFigure figure) {
		// Duplicates are ignored, so each figure has exactly one stacking position for indexOf in
		// relocate.
		if (!this.figures.contains(figure))
			this.figures.add(figure);
	}

	/**
	 * @see java.util.List#remove(java.lang.Object)
	 */
	public void removeFigure(IFigure figure) {
		this.figures.remove(figure);
	}

	/**
	 * Removes all figures stored in this instance's list. Does not remove
	 * figures from there layer - simply clears reference of figures to be laid
	 * out.
	 * 
	 * @see java.util.List#clear()
	 */
	public void clearFigures() {
		this.figures.clear();
	}

	public void relocate(IFigure child) {
		// The stack size sums every stacked figure's preferred size, so figures of mixed sizes are
		// centered as one stack.
		Dimension size = computeTotalSize(child);
		Point p = new Point();
		Rectangle parentBounds = this.target.getBounds().getCopy();

		// Both figures must be in local coords
		this.target.translateToAbsolute(parentBounds);
		child.translateToRelative(parentBounds);
		this.target.translateToAbsolute(p);
		child.translateToRelative(p);

		// The stack is centered on the chosen side's midpoint, margin pixels away. Example EAST:
		// right-middle (200,100), margin 20, three figures 10 high, spacing 5 gives a stack height
		// of 40 and p = (220,80).
		switch (getSide()) {
		case PositionConstants.NORTH:
			p = new Point(
					parentBounds.getTop().x - size.width / 2,
					parentBounds.y - getMargin());
			break;
		case PositionConstants.SOUTH:
			p = new Point(
					parentBounds.getBottom().x - size.width / 2,
					parentBounds.getBottom().y + getMargin());
			break;
		case PositionConstants.WEST:
			p = new Point(
					parentBounds.getLeft().x - getMargin(),
					parentBounds.getLeft().y - size.height / 2);
			break;
		case PositionConstants.EAST:
			p = new Point(
					parentBounds.getRight().x + getMargin(),
					parentBounds.getRight().y
							- size.height / 2);
			break;
		}

		// apply final adjustments to calc to take into account west
		// and north cases
		Dimension preferredSize = child.getPreferredSize();
		// For north and west, p is on the far side of the margin, so the child is pulled back by
		// its own size to end at the margin.
		switch (getSide()) {
		case PositionConstants.NORTH:
			p.translate(0, -preferredSize.height);
			break;
		case PositionConstants.WEST:
			p.translate(-preferredSize.width, 0);
			break;
		}

		// Each figure is moved past the figures stacked before it
		int index = this.figures.indexOf(child);
		// One spacing per earlier figure plus their sizes: the third figure in the example above
		// gets 2*5 + 10 + 10 = 30, placing it at y = 110.
		int offset = index * getSpacing();
		switch (getSide()) {
		case PositionConstants.NORTH:
		case PositionConstants.SOUTH:
			for (int i = 0; i < index; i++) {
				offset += this.figures.get(i).getPreferredSize().width;
			}
			p.translate(offset, 0);
			break;
		case PositionConstants.WEST:
		case PositionConstants.EAST:
			for (int i = 0; i < index; i++) {
				offset += this.figures.get(i).getPreferredSize().height;
			}
			p.translate(0, offset);
			break;
		}

		child.setBounds(new Rectangle(p, child.getPreferredSize()));

	}

	/**
	 * Computes sublayoutbounds for figures depending on orientation and
	 * alignment.
	 */
	private Dimension computeTotalSize(IFigure child) {
		Dimension size = new Dimension();
		// An empty list yields a zero size.
		if (!this.figures.isEmpty()) {
			// Single column extremes
			int totalHorizontalWidth = 0;
			int totalVerticalWidth = 0;
			for (IFigure figure : this.figures) {
				totalHorizontalWidth += figure.getPreferredSize().width;
				totalVerticalWidth += figure.getPreferredSize().height;
			}

			switch (getSide()) {
			case PositionConstants.NORTH:
			case PositionConstants.SOUTH:
				size.expand(totalHorizontalWidth, 0);
				size.expand(new Dimension((this.figures.size() - 1) * getSpacing(),
						0));
				break;
			case PositionConstants.WEST:
			case PositionConstants.EAST:
				size.expand(0, totalVerticalWidth);
				size.expand(0, (this.figures.size() - 1) * getSpacing());
				break;
			}
		}
		return size;
	}

	/**
	 * Sets the anchor point and, if it changed, updates the stacking side.
	 */
	public void setAnchorPoint(Point anchor) {
		// Reference comparison: passing a new Point with equal coordinates recomputes the side,
		// but changing the stored Point in place does not.
		if (this.anchorPoint != anchor) {
			this.anchorPoint = anchor;
			updateSide();
		}
	}

	/**
	 * Chooses the target's quadrant containing the anchor, with points on the center lines counted
	 * as east or north. It then stacks on the horizontal side when the anchor is farther from that
	 * quadrant's corner horizontally than vertically. Example for bounds (0,0,100,100): anchor
	 * (60,5) gives NORTH and anchor (90,10) gives EAST.
	 */
	private void updateSide() {
		Rectangle targetBounds = this.target.getBounds();
		Point corner = null;
		// Every branch below overwrites this and sets corner, so corner is never null at the
		// difference.
		int side = PositionConstants.SOUTH_EAST;
		if (getAnchorPoint().x < targetBounds.getCenter().x) {
			// West half
			if (getAnchorPoint().y <= targetBounds.getCenter().y) {
				side = PositionConstants.NORTH_WEST;
				corner = targetBounds.getLocation();
			} else {
				side = PositionConstants.SOUTH_WEST;
				corner = targetBounds.getBottomLeft();
			}
		} else {
			// East half
			if (getAnchorPoint().y <= targetBounds.getCenter().y) {
				side = PositionConstants.NORTH_EAST;
				corner = targetBounds.getTopRight();
			} else {
				side = PositionConstants.SOUTH_EAST;
				corner = targetBounds.getBottomRight();
			}
		}
		Dimension distances = corner.getDifference(getAnchorPoint());
		int hWidth = Math.abs(distances.width);
		int vWidth = Math.abs(distances.height);
		switch (side) {
		case PositionConstants.NORTH_EAST:
			if (hWidth > vWidth)
				setSide(PositionConstants.NORTH);
			else
				setSide(PositionConstants.EAST);
			break;
		case PositionConstants.NORTH_WEST:
			if (hWidth > vWidth)
				setSide(PositionConstants.NORTH);
			else
				setSide(PositionConstants.WEST);
			break;
		case PositionConstants.SOUTH_EAST:
			if (hWidth > vWidth)
				setSide(PositionConstants.SOUTH);
			else
				setSide(PositionConstants.EAST);
			break;
		case PositionConstants.SOUTH_WEST:
			if (hWidth > vWidth)
				setSide(PositionConstants.SOUTH);
			else
				setSide(PositionConstants.WEST);
			break;
		}
	}

	public Point getAnchorPoint() {
		return this.anchorPoint;
	}

	/**
	 * Sets the number of pixels spacing in between figures in the stack.
	 * 
	 * @param pixels
	 */
	public void setSpacing(int pixels) {
		this.spacing = pixels;
	}

	/**
	 * Gets the spacing in between each figure in the stack, in screen pixels.
	 * 
	 * @return The gap in screen pixels.
	 */
	public int getSpacing() {
		return spacing;
	}

	/**
	 * The layout side of the figure. Defaults to east. May be on of the
	 * following:
	 * <li>PositionConstants.EAST
	 * <li>PositionConstants.WEST
	 * <li>PositionConstants.SOUTH
	 * <li>PositionConstants.NORTH
	 */
	public void setSide(int side) {
		this.side = side;
	}

	public int getSide() {
		return this.side;
	}

	/**
	 * Sets the distance in pixels between the target figure's side and the
	 * stacked figures.
	 * 
	 * @param pixels
	 *            The margin offset, in screen pixels.
	 */
	public void setMargin(int pixels) {
		this.margin = pixels;
	}

	public int getMargin() {
		return this.margin;
	}

}
