/*
 * Polyline that keeps its own copy of the given points and rescales them when its bounds change
 * size. The constructor copies each point, records the smallest x and smallest y as an origin, and
 * draws the points at their given positions. setBounds scales each stored copy around that origin
 * by the ratio of new to old width and height, then redraws the points offset to the new bounds'
 * top-left corner. primTranslate shifts the bounds and the drawn points without touching the
 * copies.
 */
package com.velmetia.classdiagram.figure;

import com.velmetia.diagrams.util.MutablePoint;
import com.velmetia.diagrams.util.UtilFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.draw2d.Polyline;
import org.eclipse.draw2d.geometry.PrecisionPoint;
import org.eclipse.draw2d.geometry.Rectangle;

public class ScalablePolyline extends Polyline {

	private final List<MutablePoint> pointCopies;
	private final double originX;
	private final double originY;
	
	public ScalablePolyline(List<MutablePoint> points) {
		super();
		
		pointCopies = new ArrayList<>(points.size());

		// Both start at positive infinity so that the first point lowers them; with an empty list
		// they stay infinite and no points are drawn.
		double x = Double.POSITIVE_INFINITY;
		double y = Double.POSITIVE_INFINITY;
		for (Iterator iter = points.iterator(); iter.hasNext();) {
			MutablePoint point = (MutablePoint) iter.next();
			
			MutablePoint newPoint = UtilFactory.eINSTANCE.createMutablePoint();
			newPoint.setX(point.getX());
			newPoint.setY(point.getY());

			if (point.getX() < x) {
				x = point.getX();
			}
			if (point.getY() < y) {
				y = point.getY();
			}				
			pointCopies.add(newPoint);
		}
		originX = x;
		originY = y;
		
		addScaledPoints(x, y);
	}


	private void resetPointsToBounds() {
		Rectangle r = getBounds();
		removeAllPoints();
		addScaledPoints(r.x, r.y);
	}

	private void addScaledPoints(double newX, double newY) {
		for (Iterator iter = pointCopies.iterator(); iter.hasNext();) {
			MutablePoint point = (MutablePoint) iter.next();
			addPoint(new PrecisionPoint(point.getX() - originX + newX, point.getY() - originY + newY));
		}
	}

	public void primTranslate(int dx, int dy) {
		bounds.x += dx;
		bounds.y += dy;
		getPoints().translate(dx, dy);
	}
	
	
	public void setBounds(Rectangle rect) {
		Rectangle bounds = getBounds();
		double oldWidth = bounds.width;
		double oldHeight = bounds.height;		
		
		super.setBounds(rect);
		
		// Example: an old width of 50 and a new width of 100 give an xFactor of 2, so a copy 10 to
		// the right of the origin moves to 20; an old size of zero gives factor 1 on that axis.
		double xFactor = oldWidth > 0 ? (double)rect.width / oldWidth : 1.0;
		double yFactor = oldHeight > 0 ? (double)rect.height / oldHeight : 1.0;
		
		// When the size is unchanged no rescale is needed, since super.setBounds has already
		// handled the move.
		if (xFactor == 1.0 && yFactor == 1.0) {
			return;
		} else {
			for (Iterator iter = pointCopies.iterator(); iter.hasNext();) {
				MutablePoint point = (MutablePoint) iter.next();
				
				point.setX((point.getX() - originX) * xFactor + originX);
				point.setY((point.getY() - originY) * yFactor + originY);
			}

			// The drawn points are rebuilt from the scaled copies, anchored at the new bounds'
			// top-left corner.
			resetPointsToBounds();
		}
	}

}
