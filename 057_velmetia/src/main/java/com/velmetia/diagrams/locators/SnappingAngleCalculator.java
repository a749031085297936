package com.velmetia.diagrams.locators;

import com.velmetia.diagrams.geometry.Line;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PrecisionPoint;

/**
 * This class will calculate the angle between two Points and include some snapping
 * to the next vertical or horizontal line
 */
public class SnappingAngleCalculator implements AngleCalculator
{
	private static final int SNAP_TOLERANCE = 5;

	/**
	 * This method will calculate the angle between two points but apply some
	 * kind of snapping to horizontal and vertical lines.
	 */
	public double calculateAngle(Point start, Point end)
	{
		int srcX = start.x;
		int srcY = start.y;
		int dstX = end.x;
		int dstY = end.y;

		// apply snapping if we are inside tolerance
		dstX = Math.abs(srcX - dstX) < SNAP_TOLERANCE ? srcX : dstX;
		dstY = Math.abs(srcY - dstY) < SNAP_TOLERANCE ? srcY : dstY;

		PrecisionPoint src = new PrecisionPoint(srcX, srcY);
		PrecisionPoint dst = new PrecisionPoint(dstX, dstY);

		Line l = new Line(src,dst);
		Double slope = l.getSlope();

		// A slope within ±0.5 counts as horizontal: 0 to the right and π to the left.
		boolean isHorizontalish = slope.doubleValue() == 0 || Math.abs(slope) <= 0.5;

		double angle = 0.0;
		if (isHorizontalish)
		{
			angle = 0.0;

			if (src.preciseX() > dst.preciseX())
			{
				angle += Math.PI;
			}
		}
		else if (slope.doubleValue() == Double.POSITIVE_INFINITY)
		{
			// Positive infinity gives -π/2, or π/2 when the end is below; any other slope gives the
			// line's own angle.
			angle = -Math.PI / 2;

			if (dst.preciseY() > src.preciseY())
			{
				angle += Math.PI;
			}
		}
		else
		{
			angle = Math.atan(slope);

			if (src.preciseX() > dst.preciseX())
			{
				angle += Math.PI;
			}
		}
		return angle;

	}
}
