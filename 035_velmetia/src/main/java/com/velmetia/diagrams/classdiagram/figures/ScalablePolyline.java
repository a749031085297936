/*
 * A polyline that keeps its own copies of the given points, with their smallest x and y as an
 * origin. It is first drawn at the original coordinates. A change of size scales the copies about
 * that origin and redraws them offset to the top-left of the new bounds, while primTranslate just
 * moves the drawn points.
 */
package com.velmetia.diagrams.classdiagram.figures;

import com.velmetia.diagrams.util.Located;
import com.velmetia.diagrams.util.UtilFactory;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.Polyline;
import org.eclipse.draw2d.geometry.PrecisionPoint;
import org.eclipse.draw2d.geometry.Rectangle;

public class ScalablePolyline extends Polyline {

	private final double originX, originY;
	private final List<Located> originalPoints;

	public ScalablePolyline(List<Located> points) {
		originalPoints = new ArrayList<Located>(points.size());
		double minX = Double.POSITIVE_INFINITY;
		double minY = Double.POSITIVE_INFINITY;
		for (Located point: points) {
			// The points are copied, so later scaling does not touch the caller's points.
			Located copy = UtilFactory.eINSTANCE.createLocated();
			copy.setX(point.getX());
			copy.setY(point.getY());
			if (point.getX() < minX) {
				minX = point.getX();
			}
			if (point.getY() < minY) {
				minY = point.getY();
			}
			originalPoints.add(copy);
		}
		this.originX = minX;
		this.originY = minY;
		addOffsetPoints(minX, minY);
	}

	private void updatePoints() {
		Rectangle bounds = getBounds();
		removeAllPoints();
		addOffsetPoints(bounds.x, bounds.y);
	}

	private void addOffsetPoints(double offsetX, double offsetY) {
		for (Located point: originalPoints) {
			addPoint(new PrecisionPoint(point.getX() - originX + offsetX, point.getY() - originY + offsetY));
		}
	}

	public void primTranslate(int dx, int dy) {
		bounds.x += dx;
		bounds.y += dy;
		getPoints().translate(dx, dy);
	}
	
	@Override
	public void setBounds(Rectangle rect) {
		Rectangle oldBounds = getBounds();
		double oldWidth = oldBounds.width;
		double oldHeight = oldBounds.height;
		
		super.setBounds(rect);
		// Example: a width going from 100 to 150 gives 1.5, so a point 40 from the origin moves to
		// 60. A zero old size gives a factor of 1.0.
		double scaleX = (oldWidth > 0) ? rect.width / oldWidth : 1.0d;
		double scaleY = (oldHeight > 0) ? rect.height / oldHeight : 1.0d;
		
		// With no change of size the points are left as they are.
		if (scaleX == 1.0d && scaleY == 1.0d) {
			return;
		}
		
		for (Located point: originalPoints) {
			point.setX((point.getX() - originX) * scaleX + originX);
			point.setY((point.getY() - originY) * scaleY + originY);
		}
		
		updatePoints();
	}

}
