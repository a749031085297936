/*
 * Restricts Line to the stretch between its end points. isOnLine adds range checks after the
 * infinite-line test, so intersections lying outside either segment come back null.
 */
package com.velmetia.diagrams.geometry;

import org.eclipse.draw2d.geometry.PrecisionPoint;

public class LineSegment extends Line {

	public LineSegment(PrecisionPoint start, PrecisionPoint end) {
		super(start, end);
	}

	@Override
	public PrecisionPoint intersect(Line other) {
		PrecisionPoint point = super.intersect(other);

		// Discard the point unless it lies on both lines.
		if (point != null) {
			if (!other.isOnLine(point) || !isOnLine(point)) {
				point = null;
			}
		}
		return point;
	}

	@Override
	public boolean isOnLine(PrecisionPoint point) {
		boolean onLine = super.isOnLine(point);

		if (onLine) {
			// For a horizontal line, the x offset from the leftmost end must lie within the
			// length. Segment (2,5)-(6,5) has length 4, so point (7,5) with offset 5 is rejected.
			if (getSlope() == 0) {
				double length = start.getDistance(end);
				double m = point.preciseX - Math.min(start.preciseX, end.preciseX);
				onLine &= m >= 0 && m <= length;
			} else if (getSlope() == Double.POSITIVE_INFINITY) {
				double length = start.getDistance(end);
				double m = point.preciseY - Math.min(start.preciseY, end.preciseY);
				onLine &= m >= 0 && m <= length;
			} else {
				// Sloped segments keep the point only inside the box spanned by the two ends,
				// checking x first and y only if x passes.
				double minX = Math.min(start.preciseX, end.preciseX);
				double maxX = Math.max(start.preciseX, end.preciseX);
				onLine &= point.preciseX >= minX && point.preciseX <= maxX;

				if (onLine) {
					double minY = Math.min(start.preciseY, end.preciseY);
					double maxY = Math.max(start.preciseY, end.preciseY);
					onLine &= point.preciseY >= minY && point.preciseY <= maxY;
				}

			}
		}
		return onLine;
	}
}
