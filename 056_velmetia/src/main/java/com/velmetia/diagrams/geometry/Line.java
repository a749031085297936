/*
 * Models an infinite straight line through two precise points. Slope and intercept are computed
 * lazily and cached until an endpoint is replaced through a setter or invalidate. intersect and
 * isOnLine work in slope-intercept form and treat a vertical line as having positive infinite
 * slope.
 */
package com.velmetia.diagrams.geometry;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PrecisionPoint;

public class Line {
	public static double TOLERANCE = 0.00001d;

	protected PrecisionPoint end;
	/**
	 * Null means not yet computed; invalidate resets both.
	 */
	private Double intercept;
	private Double slope;

	protected PrecisionPoint start;

	public Line(PrecisionPoint start, PrecisionPoint end) {
		this.start = start;
		this.end = end;
	}

	@Override
	public String toString() {
		return "Line@" + Integer.toHexString(hashCode()) + ": [" + getStart() + "," + getEnd() + "]";
	}

	public Point getStart() {
		return start;
	}

	public void setStart(PrecisionPoint start) {
		if (!this.start.equals(start)) {
			this.start = start;
			invalidate();
		}
	}

	public void invalidate() {
		slope = null;
		intercept = null;
	}

	public Point getEnd() {
		return end;
	}

	public void setEnd(PrecisionPoint end) {
		if (!this.end.equals(end)) {
			this.end = end;
			invalidate();
		}
	}

	public Double getSlope() {
		if (slope == null) {
			// Equal x values mark a vertical line with infinite slope instead of dividing by zero.
			if (end.preciseX == start.preciseX) {
				slope = Double.POSITIVE_INFINITY;
			} else {
				slope = (end.preciseY - start.preciseY) / (end.preciseX - start.preciseX);
			}
		}

		return slope;
	}

	public PrecisionPoint intersect(Line other) {
		PrecisionPoint point = null;

		double m1 = getSlope();
		double b1 = getIntercept();
		double m2 = other.getSlope();
		double b2 = other.getIntercept();

		// Equal slopes, whether parallel or the same line, return null. For y=x and y=-x+2,
		// x=(2-0)/(1+1)=1 and y=(1*2+1*0)/2=1, giving (1,1).
		if (m1 != m2) {
			if (m1 == Double.POSITIVE_INFINITY) {
				point = new PrecisionPoint(start.preciseX, other.getStart().preciseY() - m2 * (other.getStart().preciseX() - start.preciseX));
			} else if (m2 == Double.POSITIVE_INFINITY) {
				point = new PrecisionPoint(other.getStart().preciseX(), start.preciseY - m1 * (start.preciseX - other.getStart().preciseX()));
			} else {
				point = new PrecisionPoint((b2 - b1) / (m1 - m2), (m1 * b2 - m2 * b1) / (m1 - m2));
			}
		}

		// Discard the point unless it lies on both lines.
		if (point != null) {
			if (!other.isOnLine(point) || !isOnLine(point)) {
				point = null;
			}
		}

		return point;
	}

	public boolean isOnLine(PrecisionPoint point) {
		boolean onLine = false;

		double slope = getSlope();

		if (slope == 0) {
			onLine = Math.abs(start.preciseY - point.preciseY) < TOLERANCE;
		} else if (slope == Double.POSITIVE_INFINITY) {
			onLine = Math.abs(start.preciseX - point.preciseX) < TOLERANCE;
		} else {
			// Projects the point onto the line along the perpendicular through it and tests the
			// distance to that foot. For line y=x and point (1,1): m2=-1, b2=2, x2=1, y2=1,
			// distance 0.
			double m2 = -1 / getSlope();
			double b2 = point.preciseY - (m2 * point.preciseX);
			double x2 = (b2 - getIntercept()) / (getSlope() - m2);
			double y2 = m2 * x2 + b2;

			onLine = Math.sqrt((point.preciseX - x2) * (point.preciseX - x2) + (point.preciseY - y2) * (point.preciseY - y2)) < TOLERANCE;
		}

		return onLine;
	}

	private Double getIntercept() {
		if (intercept == null) {
			Double slope = getSlope();

			if (slope == 0) {
				intercept = start.preciseY;
			} else if (slope == Double.POSITIVE_INFINITY) {
				// The vertical branches of intersect and isOnLine never read this placeholder
				// intercept.
				intercept = 0d;
			} else {
				intercept = start.preciseY - slope * start.preciseX;
			}
		}
		return intercept;
	}
}
