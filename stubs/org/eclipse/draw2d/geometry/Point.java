/*
 * Stand-in for org.eclipse.draw2d.geometry.Point (Draw2D): the served 3.2 jar has no preciseX()
 * and preciseY(), which the layout and diagram code call. Same members as the 3.2 class
 * otherwise, since the jar's own classes (PrecisionPoint, Rectangle, PointList...) use them.
 */
package org.eclipse.draw2d.geometry;

import org.eclipse.draw2d.PositionConstants;

public class Point implements Cloneable, java.io.Serializable, Translatable {

	static final long serialVersionUID = 1;

	public static final Point SINGLETON = new Point();

	public int x;

	public int y;

	public Point() {
	}

	public Point(Point p) {
		x = p.x;
		y = p.y;
	}

	public Point(org.eclipse.swt.graphics.Point p) {
		x = p.x;
		y = p.y;
	}

	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public Point(double x, double y) {
		this.x = (int) x;
		this.y = (int) y;
	}

	/**
	 * The x coordinate as a double: the precise value of a PrecisionPoint, else x.
	 */
	public double preciseX() {
		return this instanceof PrecisionPoint ? ((PrecisionPoint) this).preciseX : x;
	}

	/**
	 * The y coordinate as a double: the precise value of a PrecisionPoint, else y.
	 */
	public double preciseY() {
		return this instanceof PrecisionPoint ? ((PrecisionPoint) this).preciseY : y;
	}

	public boolean equals(Object o) {
		if (o instanceof Point) {
			Point p = (Point) o;
			return p.x == x && p.y == y;
		}
		return false;
	}

	public Point getCopy() {
		return new Point(x, y);
	}

	public Dimension getDifference(Point p) {
		return new Dimension(x - p.x, y - p.y);
	}

	public double getDistance(Point p) {
		return Math.sqrt(getDistance2(p));
	}

	public int getDistance2(Point p) {
		int dx = p.x - x;
		int dy = p.y - y;
		return dx * dx + dy * dy;
	}

	public int getDistanceOrthogonal(Point p) {
		return Math.abs(y - p.y) + Math.abs(x - p.x);
	}

	public Point getNegated() {
		return getCopy().negate();
	}

	/**
	 * The side of this point on which p lies: EAST or WEST if it is farther off horizontally,
	 * else NORTH or SOUTH.
	 */
	public int getPosition(Point p) {
		int dx = p.x - x;
		int dy = p.y - y;
		if (Math.abs(dx) > Math.abs(dy)) {
			return dx < 0 ? PositionConstants.WEST : PositionConstants.EAST;
		}
		return dy < 0 ? PositionConstants.NORTH : PositionConstants.SOUTH;
	}

	public Point getScaled(double factor) {
		return getCopy().scale(factor);
	}

	public org.eclipse.swt.graphics.Point getSWTPoint() {
		return new org.eclipse.swt.graphics.Point(x, y);
	}

	public Point getTranslated(Dimension d) {
		return getCopy().translate(d);
	}

	public Point getTranslated(int dx, int dy) {
		return getCopy().translate(dx, dy);
	}

	public Point getTranslated(Point p) {
		return getCopy().translate(p);
	}

	public Point getTransposed() {
		return getCopy().transpose();
	}

	public int hashCode() {
		return (x * y) ^ (x + y);
	}

	public static Point max(Point p1, Point p2) {
		return new Point(Math.max(p1.x, p2.x), Math.max(p1.y, p2.y));
	}

	public static Point min(Point p1, Point p2) {
		return new Point(Math.min(p1.x, p2.x), Math.min(p1.y, p2.y));
	}

	public Point negate() {
		x = -x;
		y = -y;
		return this;
	}

	public void performScale(double factor) {
		scale(factor);
	}

	public void performTranslate(int dx, int dy) {
		translate(dx, dy);
	}

	public Point scale(double amount) {
		return scale(amount, amount);
	}

	public Point scale(double xAmount, double yAmount) {
		x = (int) Math.floor(x * xAmount);
		y = (int) Math.floor(y * yAmount);
		return this;
	}

	public Point setLocation(int x, int y) {
		this.x = x;
		this.y = y;
		return this;
	}

	public Point setLocation(Point p) {
		x = p.x;
		y = p.y;
		return this;
	}

	public String toString() {
		return "Point(" + x + ", " + y + ")";
	}

	public Point translate(Point p) {
		return translate(p.x, p.y);
	}

	public Point translate(Dimension d) {
		return translate(d.width, d.height);
	}

	public Point translate(int dx, int dy) {
		x += dx;
		y += dy;
		return this;
	}

	public Point transpose() {
		int temp = x;
		x = y;
		y = temp;
		return this;
	}
}
