package com.velmetia.diagram.locators;

import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagrams.geometry.Line;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.ConnectionLocator;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.PrecisionPoint;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Places a figure on a connection at its source, middle or target. A fixed offset, when set,
 * replaces the inherited placement. getLocation separately computes a point beside one segment.
 */
public class OffsetConnectionLocator extends ConnectionLocator implements
		PositionedSize, PointLocator  {

	private Point offset;	
	
	/**
	 * Create a new OffsetConnectionLocator with middle alignment.
	 * @param connection The connection to which figure is placed by this locator
	 */
	public OffsetConnectionLocator(Connection connection) {
		this(connection, MIDDLE);
	}
	
	/**
	 * Create a new OffsetConnectionLocator with specified alignment.
	 * @param connection The connection to which figure is placed by this locator
	 * @param alignment Position on line where target figure should be placed
	 */
	public OffsetConnectionLocator(Connection connection, int alignment) {
		this(connection, alignment, null);
	}

	/**
	 * Create a new OffsetConnectionLocator with specified alignment and offset.
	 * @param connection The connection to which figure is placed by this locator
	 * @param alignment Position on line where target figure should be placed
	 * @param offset A fixed offset to add to the calculated location of the figure being placed
	 */
	public OffsetConnectionLocator(Connection connection, int alignment, Point offset) {
		super(connection, alignment);
		this.offset = offset;	
	}
	 
	/**
	 * @see org.eclipse.draw2d.ConnectionLocator#relocate(org.eclipse.draw2d.IFigure)
	 */
	@Override
	public void relocate(IFigure target) {
		// With no offset the inherited ConnectionLocator placement is kept. Otherwise the figure's
		// top-left corner, not its center, lands at anchor plus offset.
		if (offset == null) {
			super.relocate(target);
		} else {
			Point loc = getAnchorPoint();
			loc.translate(getOffset().getCopy());
			target.setBounds(new Rectangle(loc, target.getPreferredSize()));
		}		
	}

	/**
	 * Returns a copy, so callers may translate it without moving the connection's points.
	 * Alignments other than SOURCE and TARGET fall back to the midpoint.
	 */
	public Point getAnchorPoint() {
		Point loc;
		switch (getAlignment()) {
			case SOURCE: {
				loc = getConnection().getPoints().getFirstPoint();
				break;
			}
			case MIDDLE: {
				loc = getConnection().getPoints().getMidpoint();
				break;
			}
			case TARGET: {
				loc = getConnection().getPoints().getLastPoint();
				break;
			}
			default: {
				loc = getConnection().getPoints().getMidpoint();
			}
		}
		return loc.getCopy();
	}

	/**
	 * Picks one segment: the first for SOURCE, the last for TARGET, and the one ending at index
	 * size/2 for MIDDLE. With two or fewer points the first-to-last line is used. Example: 5
	 * points with MIDDLE uses points 1 and 2.
	 */
	public Point getLocation(PointList list) {
		Point p1 = null;
		Point p2 = null;
		int dist, offset = -1;

		if (list.size() > 2) {
			switch (getAlignment()) {
				case SOURCE : {
					p1 = list.getFirstPoint();
					p2 = list.getPoint(1);
					break;
				}
				case MIDDLE : {
					int midPoint, p1Index, p2Index;
					midPoint = list.size() / 2;
					p1Index = midPoint - 1;
					p2Index = p1Index + 1;
					p1 = list.getPoint(p1Index);
					p2 = list.getPoint(p2Index);
					break;
				}
				case TARGET : {
					p1 = list.getPoint(list.size() - 2);
					p2 = list.getLastPoint();
					break;
				}
			}
		} else {
			p1 = list.getFirstPoint();
			p2 = list.getLastPoint();
		}

		// Coincident endpoints have no direction, so the point is returned before any distance or
		// slope is computed.
		if (p1.equals(p2)) {
			return p1;
		}
		dist = (int) p2.getDistance(p1);

		// The offset is measured from p1 toward p2. Example: a 120 px segment gives 50 for SOURCE,
		// 60 for MIDDLE and 70 for TARGET.
		switch (getAlignment()) {
			case SOURCE : {
				offset = 50;	// 50px down the connection.
				break;
			}
			case MIDDLE : {
				offset = dist / 2;			// Midpoint of line segment.
				break;
			}
			case TARGET : {
				offset = dist - 50;		// 50px up the connection.
				break;
			}
		}
		
		Point pointAlongLine = DiagramUtils.pointAlongLine(p1, p2, offset);
		Line segment = new Line(new PrecisionPoint(p1), new PrecisionPoint(p2));
		double slope = segment.getSlope();
		// Shifts the result 10 px off the line so it lies beside the stroke. Horizontal lines
		// shift down, vertical lines or negative slopes shift right, and all others shift left.
		if (slope == 0) {
			pointAlongLine.translate(0, 10);
		} else if (slope == Double.POSITIVE_INFINITY || (slope < 0)) {
			pointAlongLine.translate(10, 0);
		} else {
			pointAlongLine.translate(-10, 0);			
		}
		return pointAlongLine;
	}

	/**
	 * Getter method for position offset
	 * @return Positon offset
	 */
	@Override
	public Point getOffset() {
		return this.offset;
	}
	
	/**
	 * Setter method for position offset
	 * @param offsetPt Offset from calculated position
	 */
	@Override
	public void setOffset(Point offsetPt) {
		this.offset = offsetPt;
	}
	
	/**
	 * Size is not held here: -1 is returned and the setters ignore their input, so the placed
	 * figure keeps its preferred size.
	 */
	@Override
	public int getHeight() {
		return -1;
	}

	@Override
	public int getWidth() {
		return -1;
	}

	@Override
	public void updateHeight(int height) {
	}

	@Override
	public void updateWidth(int width) {
	}

	/**
	 * Position and offset are one and the same value.
	 */
	@Override
	public void setPosition(org.eclipse.draw2d.geometry.Point p) {
		this.setOffset(p);
	}
	
	@Override
	public org.eclipse.draw2d.geometry.Point getPosition() {
		return this.getOffset();
	}


}
