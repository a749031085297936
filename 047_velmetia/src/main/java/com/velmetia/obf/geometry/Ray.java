package com.velmetia.obf.geometry;

/**
 * A half line from a point in a direction.
 */
public class Ray {
	static final double EPS = 1e-6;

	private final Point origin;
	private final Vec direction;

	public Ray(Point origin, Vec direction) {
		this.origin = origin;
		this.direction = direction;
	}

	public Point getOrigin() {
		return origin;
	}

	public Vec getDirection() {
		return direction;
	}

	/**
	 * The ray from p1 through p2.
	 */
	public Ray(Point p1, Point p2) {
		this(p1, new Vec(p1, p2));
	}

	public Point getStart() {
		return origin;
	}

	/**
	 * The point one direction vector away from the origin.
	 */
	public Point getEnd() {
		return new Point(origin.x + direction.getX(), origin.y + direction.getY());
	}

	public double getX1() {
		return origin.x;
	}

	public double getY1() {
		return origin.y;
	}

	public double getX2() {
		return origin.x + direction.getX();
	}

	public double getY2() {
		return origin.y + direction.getY();
	}

	/**
	 * The signed distance of the line through the ray from (0, 0), measured along its normal
	 * (-dirY, dirX); parallel lines are ordered by it.
	 */
	public double getOffset() {
		double len = Math.sqrt(direction.getX() * direction.getX() + direction.getY() * direction.getY());
		if (len == 0) {
			return 0;
		}
		return (origin.y * direction.getX() - origin.x * direction.getY()) / len;
	}

	public static Point intersection(Ray r1, Ray r2) {
		return intersect(r1, r2);
	}

	/**
	 * The point where the lines through the two rays meet, or null if they are parallel.
	 */
	public static Point intersect(Ray r1, Ray r2) {
		double d1x = r1.direction.getX();
		double d1y = r1.direction.getY();
		double d2x = r2.direction.getX();
		double d2y = r2.direction.getY();
		double denom = d1x * d2y - d1y * d2x;
		if (Math.abs(denom) < 1e-12) {
			return null;
		}
		double ox = r2.origin.x - r1.origin.x;
		double oy = r2.origin.y - r1.origin.y;
		double t = (ox * d2y - oy * d2x) / denom;
		return new Point(r1.origin.x + t * d1x, r1.origin.y + t * d1y);
	}
}
