package com.velmetia.obf.geometry;

/**
 * Mutable: normalize, add and scale change this instance. The static helpers return new vectors.
 */
public class Vec {
	private double dx;
	private double dy;

	public Vec(double x, double y) {
		this.dx = x;
		this.dy = y;
	}

	public Vec(Vec v) {
		this.dx = v.getX();
		this.dy = v.getY();
	}

	public Vec(Point pt1, Point pt2) {
		// The vector points from pt2 to pt1, e.g. (5,3) and (2,1) give (3,2).
		dx = pt1.getX() - pt2.getX();
		dy = pt1.getY() - pt2.getY();
	}

	public Vec(Point pt) {
		dx = pt.getX();
		dy = pt.getY();
	}

	public Vec(double x1, double y1, double x2, double y2) {
		dx = x1 - x2;
		dy = y1 - y2;
	}

	public double getX() {
		return dx;
	}

	public double getY() {
		return dy;
	}

	public void normalize() {
		// The zero vector is left as is, avoiding a division by zero that would give NaN
		// components.
		if (dx == 0.0 && dy == 0.0)
			return;

		double l = length();
		dx = dx / l;
		dy = dy / l;
	}

	public Vec rotate(double rotation) {
		double newdx = Math.cos(rotation) * dx - Math.sin(rotation) * dy;
		double newdy = Math.sin(rotation) * dx + Math.cos(rotation) * dy;
		// The rotated y is negated. Example: (1,0) rotated by PI/2 gives (0,-1).
		return new Vec(newdx, -newdy);
	}

	public void add(Vec vec) {
		dx += vec.getX();
		dy += vec.getY();
	}

	/**
	 * Sums the passed in vectors and returns the result. passed in vectors are
	 * unmodified.
	 */
	public static Vec sum(Vec a, Vec b) {
		Vec ret = new Vec(a);
		ret.add(b);
		return ret;
	}

	/**
	 * Translates the passed in point by being offset by the passed in vector
	 */
	public static Point offset(Point pt, Vec v) {
		return new Point(pt.getX() + v.getX(), pt.getY() + v.getY());
	}

	public static Point scaleAt(Point pt, Vec v) {
		return offset(pt, v);
	}

	public void multiply(double factor) {
		scale(factor);
	}

	public static Vec normalize(Vec vec) {
		return normalized(vec);
	}

	public static Point add(Point pt, Vec v) {
		return offset(pt, v);
	}

	public void scale(double scale) {
		dx *= scale;
		dy *= scale;
	}

	public double length() {
		return Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Determines whether the turn from vector <i>a</i> to vector <i>b</i> goes
	 * in the counterclockwise direction.
	 * 
	 * 
	 * @return true if the turn is a counterclockwise turn, false if it is
	 *         clockwise OR if <i>a</i> and <i>b</i> are parallel or point in
	 *         opposite directions.
	 */
	public static boolean isCounterClockwise(Vec a, Vec b) {
		// Sign of the 2D cross product. For a=(1,0), b=(0,1) it is 1, so the turn counts as
		// counterclockwise. Parallel vectors give 0, which counts as not counterclockwise.
		return ((a.getX() * b.getY()) - (a.getY() * b.getX())) > 0.0;
	}

	/**
	 * Creates a new unit vector from the passed in vector.
	 */
	public static Vec normalized(Vec vec) {
		Vec ret = new Vec(vec.getX(), vec.getY());
			ret.normalize();
		return ret;
	}

	/**
	 * Returns the perpendicular of a vector.
	 * 
	 * @param vec
	 *            Vector to be perpendicularized
	 * @return Perpendicularized unit vector
	 */
	public static Vec perpendicular(Vec vec) {
		double length = vec.length();
		// Divides by the length, so a zero vector gives NaN components. Example: (3,4) gives
		// (-0.8, 0.6).
		return new Vec(-vec.getY() / length, vec.getX() / length);
	}

	/**
	 * Returns the dot product of the input vectors
	 * 
	 * @return dot(a,b)
	 */
	public static Vec normal(Vec vec) {
		return perpendicular(vec);
	}

	public static Vec orthogonal(Vec vec) {
		return perpendicular(vec);
	}

	public static double dot(Vec a, Vec b) {
		return a.getX() * b.getX() + a.getY() * b.getY();
	}

	/**
	 * Angle between two vectors, a full 360 degrees
	 * 
	 * @param a
	 * @param b
	 * @return angle
	 */
	public static double angleBetween(Vec a, Vec b) {
		// A zero-length input makes cosTheta NaN, which the clamps do not catch. The clamps only
		// absorb rounding slightly past ±1.
		double cosTheta = dot(a, b) / (a.length() * b.length());
		double angle;
		if (cosTheta > 1) {
			angle = Math.acos(1);
		} else if (cosTheta < -1) {
			angle = Math.acos(-1);
		} else {
			angle = Math.acos(Math.min(1.0, cosTheta)); // If the cos function
														// is passed a value
														// greater than 1.0, it
														// returns NAN. In
														// those cases, clamp to
														// 1.0
		}
		// Go from 0-PI to 0-2PI by comparing the path orientations
		if (!isCounterClockwise(a, b)) {
			// Clockwise and collinear turns map to the far side. a=(1,0), b=(0,-1) gives 3PI/2,
			// and identical directions give 2PI rather than 0.
			angle = 2 * Math.PI - angle;
		}
		return angle;
	}

	public static double angle(Vec a, Vec b) {
		return angleBetween(a, b);
	}

	/**
	 * Returns the string representation of this Vec.
	 */
	public String toString() {
		return "X: " + getX() + " Y: " + getY();
	}

	public double getLength() {
		return length();
	}
}
