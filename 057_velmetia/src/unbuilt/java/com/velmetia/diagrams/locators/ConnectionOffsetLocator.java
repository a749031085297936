package com.velmetia.diagrams.locators;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.ConnectionLocator;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.PrecisionPoint;
import org.eclipse.draw2d.geometry.Rectangle;

import com.velmetia.diagrams.geometry.Line;
import com.velmetia.diagram.ui.DiagramUtils;

/**
 * A custom Locator for connection figures. Derived from
 *         ConnectionLocator. Differs as follows:
 *         
 *         <li> Custom offset value can be applied by setting the offset property. 
 *              This will override the normal position, but will continue to follow a connection that
 *              is moved. 
 */
public class ConnectionOffsetLocator extends ConnectionLocator implements MutableBounds, OffsetLocator {
	
	/**
	 * A {@link Point} when set will be used as a relative offset to the
	 * normal position on the connection. 
	 */
	private Point offset;
	
	public ConnectionOffsetLocator(Connection c) {
		this(c, ConnectionLocator.MIDDLE);
	}

	public ConnectionOffsetLocator(Connection connection, int align) {
		this(connection, align, null);
	}

	
	public ConnectionOffsetLocator(Connection connection, int align, Point offset) {
		super(connection, align);
		this.offset = offset;
	}

	/**
	 * With an offset set, getLocation is bypassed: the target's top-left becomes the anchor point
	 * moved by the offset, at the target's preferred size.
	 */
	public void relocate(IFigure target) {
		// if offset has not been set perform old behavior
		if (offset==null)
			super.relocate(target);
		else {
			// the anchor point on the connection, moved by the offset, is the
			// top left of the target figure
			Point origin = getAnchorPoint();
			// getAnchorPoint hands back a copy, so this translation never moves the connection's
			// own points.
			origin.translate(getOffset().getCopy());
			target.setBounds(new Rectangle(origin, target
					.getPreferredSize()));
		}
	}
	
	
	
	public Point getAnchorPoint() {
		Point p=null;
		// Cases 2, 3 and 4 are ConnectionLocator's SOURCE, TARGET and MIDDLE; any other alignment
		// also falls back to the midpoint of the whole point list.
		switch (getAlignment()) {
			case 2:
				p = getConnection().getPoints().getFirstPoint();
				break;
			case 3:
				p = getConnection().getPoints().getLastPoint();
				break;
			case 4:
			default: // normal midpoint
				p = getConnection().getPoints().getMidpoint(); 
			break;
		}
		return p.getCopy();
	}
	
	
	public Point getLocation(PointList points) {
		Point p1;
		Point p2;
		int distance = -1;
		
		p1 = null;
		p2 = null;
		// With more than two points only one segment is used: the first for source, the last for
		// target, and for middle the pair starting at size/2 - 1, e.g. points 1 and 2 for both 4
		// and 5 points.
		if (points.size() > 2) {
			switch (getAlignment()) {
				case 2:
					p1 = points.getFirstPoint();
					p2 = points.getPoint(1); //Second point
					break;
				case 3:
					p1 = points.getPoint(points.size() - 2); //Second from last
					p2 = points.getLastPoint();
					break;
				case 4:
					int midPt = points.size() / 2 - 1;
					p1 = points.getPoint(midPt);
					p2 = points.getPoint(midPt + 1);
					break;
			default:
				break;
			}
		} else {
			p1 = points.getFirstPoint();
			p2 = points.getLastPoint();
		}
		// A zero-length segment has no direction, so its start point is returned with no distance
		// or side shift applied.
		if (p1.equals(p2))
			return p1;
			
		// Distance from p1 along the segment, truncated to whole pixels: for a 130 px segment
		// source gives 50, target 80 and middle 65.
		int lineLength = (int) p2.getDistance(p1);
		switch (getAlignment()) {
			case 2:
				distance = 50;
				break;
			case 3:
				distance = lineLength - 50;
				break;
			case 4:
				distance = lineLength / 2;
				break;
			default:
				break;
		}
		
		Point midpoint = DiagramUtils.interpolate(p1, p2, distance);
		// The point is moved 10 pixels to one side of the line,
		// depending on the angle of the line
		Line line2 = new Line(new PrecisionPoint(p1),
				new PrecisionPoint(p2));
		// Angle 0 shifts the label 10 px down; infinity or a negative angle shifts it 10 px right;
		// any other angle shifts it 10 px left.
		double angle = line2.getAngle();
		if (angle == 0)
			midpoint.translate(0, 10);
		else if (angle == Double.POSITIVE_INFINITY || angle < 0)
			midpoint.translate(10, 0);
		else
			midpoint.translate(-10, 0);
		return midpoint;
	}

	public void setOffset(Point offset) {
		this.offset = offset;
	}

	public Point getOffset() {
		return offset;
	}

	/**
	 * Size is always reported as -1 and the setters discard their argument; the offset branch of
	 * relocate sizes the target from its preferred size instead.
	 */
	public int getHeight() {
		return -1;
	}

	public int getWidth() {
		return -1;
	}

	public void setHeight2(int height) {		
	}

	public void setWidth2(int width) {
	}

	/**
	 * The location2 accessors read and write the same field as the offset accessors.
	 */
	public void setLocation2(Point offset) {
		setOffset(offset);
	}

	public Point getLocation2() {
		return getOffset();
	}
	
}
