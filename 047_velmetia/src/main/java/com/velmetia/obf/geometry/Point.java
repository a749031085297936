package com.velmetia.obf.geometry;

/**
 * Immutable value type: the coordinates are final and every operation returns a new Point.
 * Comparable is raw, so compareTo receives an Object.
 */
public final class Point implements Comparable {
	public final double x;
	public final double y;
	public static final Point ORIGIN = new Point(0d, 0d);


	/** Creates a Point at the origin. */
	public Point() {
		x = y = 0f;
	}

	/** Creates a double Point at the given coordinates. */
	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public final double getX() {
		return x;
	}

	public final double getY() {
		return y;
	}

	/**
	 * Returns the distance of this Point from the specified double Point.
	 */
	public double distanceTo(double x, double y) {
		double dx = x - this.x;
		double dy = y - this.y;

		return Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Returns the distance of this Point from the specified double Point.
	 */
	public double distanceTo(Point p) {
		double dx = x - p.x;
		double dy = y - p.y;

		return Math.sqrt(dx * dx + dy * dy);
	}

	/** Returns the distance between two double-coordinate Points */
	public static double distanceBetween(Point p1, Point p2) {
		// Euclidean distance, e.g. (0,0) to (3,4) gives 5.
		return Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y)
				* (p1.y - p2.y));
	}

	/**
	 * Returns the distance between a pair of double-coordinate Points specified
	 * as inline parameters.
	 */
	public static double distance(double x1, double y1, double x2, double y2) {
		double dx = x1 - x2;
		double dy = y1 - y2;

		return Math.sqrt(dx * dx + dy * dy);
	}

	public static double distance(Point p1, Point p2) {
		return distanceBetween(p1, p2);
	}

	/** Returns some Point which is sum P+Q */
	public static Point add(Point P, Point Q) {
		return new Point(P.x + Q.x, P.y + Q.y);
	}

	/**
	 * Returns a Point midway between the two endpoints of a double-coordinate
	 * line specified by the double-coordinate Points P and Q.
	 */
	public static Point offset(Point P, Point Q) {
		return add(P, Q);
	}

	public static Point midpoint(Point P, Point Q) {
		// Example: (0,0) and (4,2) give (2,1).
		return new Point((P.x + Q.x) / 2, (P.y + Q.y) / 2);
	}

	/** Swap the x and y values */
	public static Point swapCoordinates(Point P) {
		return new Point(P.y, P.x);
	}

	/**
	 * Returns a translation of the Point.
	 * 
	 * @param dx
	 *            A delta in the horizontal direction
	 * @param dy
	 *            A delta in the vertical direction
	 * @return THe resulting translated point
	 */
	public Point translate(double dx, double dy) {
		return new Point(x + dx, y + dy);
	}

	/**
	 * Tests whether the specified object is equal to this Point.
	 */
	public boolean equals(Object rhs) {
		if (this == rhs)
			return true;

		if (!(rhs instanceof Point))
			return false;

		Point R = (Point) rhs;

		// Exact comparison with no tolerance, so points that differ only by rounding are not
		// equal.
		return R.x == x && R.y == y;
	}

	/**
	 * Returns a hash code for this Point
	 */
	public int hashCode() {
		// Shifts x before XOR-ing in y, so swapped coordinates usually hash differently. The final
		// fold lets the upper 32 bits affect the int.
		long bits = Double.doubleToLongBits(x);
		bits = bits << 1 ^ Double.doubleToLongBits(y);
		return (int) (bits >> 32 ^ bits);
	}

	/**
	 * Returns the string representation of this Point.
	 */
	public String toString() {
		return "X: " + x + " Y: " + y;
	}

	/**
	 * Compares based first on x coordinate and next on y coordinate. Returns 0
	 * if identical or -1/1 depending on relative value
	 */
	public int compareTo(Object o) {
		if (this == o) {
			return 0;
		}

		// The cast throws ClassCastException for anything but a Point. Ordering is by x, then by
		// y.
		Point rhs = (Point) o;

		if (x < rhs.x) {
			return -1;
		} else if (x > rhs.x) {
			return 1;
		}

		if (y < rhs.y) {
			return -1;
		} else if (y > rhs.y) {
			return 1;
		}

		return 0;
	}
}
