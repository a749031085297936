package com.velmetia.obf.geometry;

/**
 * An immutable straight segment between two points.
 */
public class LineSegment {
	private final Point start;
	private final Point end;

	public LineSegment(Point start, Point end) {
		this.start = start;
		this.end = end;
	}

	public Point getStart() {
		return start;
	}

	public Point getEnd() {
		return end;
	}

	public Point start() {
		return start;
	}

	public Point end() {
		return end;
	}

	public double length() {
		return start.distanceTo(end);
	}

	public double getLength() {
		return length();
	}

	public double getX1() {
		return start.x;
	}

	public double getY1() {
		return start.y;
	}

	public double getX2() {
		return end.x;
	}

	public double getY2() {
		return end.y;
	}

	/**
	 * The horizontal extent.
	 */
	public double getWidth() {
		return Math.abs(end.x - start.x);
	}

	/**
	 * The vertical extent.
	 */
	public double getHeight() {
		return Math.abs(end.y - start.y);
	}

	/**
	 * The distance from p to the nearest point of the segment.
	 */
	public double distanceTo(Point p) {
		double dx = end.x - start.x;
		double dy = end.y - start.y;
		double len2 = dx * dx + dy * dy;
		double t = len2 == 0 ? 0 : ((p.x - start.x) * dx + (p.y - start.y) * dy) / len2;
		t = Math.max(0, Math.min(1, t));
		return Point.distance(start.x + t * dx, start.y + t * dy, p.x, p.y);
	}

	public boolean contains(Point p) {
		return containsPoint(p);
	}

	public boolean intersects(Rectangle2 r) {
		return intersectsRect(r);
	}

	public boolean intersects(LineSegment s) {
		return intersection(this, s) != null;
	}

	/**
	 * The vector from start to end.
	 */
	public Vec getDirection() {
		return new Vec(start, end);
	}

	/**
	 * The ray from start through end.
	 */
	public Ray toLine() {
		return getRay();
	}

	public Ray getRay() {
		return new Ray(start, getDirection());
	}

	/**
	 * True if p lies on the segment (within a small tolerance).
	 */
	public boolean containsPoint(Point p) {
		double dx = end.x - start.x;
		double dy = end.y - start.y;
		double cross = (p.x - start.x) * dy - (p.y - start.y) * dx;
		double len = Math.sqrt(dx * dx + dy * dy);
		if (len == 0) {
			return p.distanceTo(start) <= Ray.EPS;
		}
		if (Math.abs(cross) / len > Ray.EPS) {
			return false;
		}
		double t = ((p.x - start.x) * dx + (p.y - start.y) * dy) / (len * len);
		return t >= -Ray.EPS / len && t <= 1 + Ray.EPS / len;
	}

	/**
	 * True if the segment meets the rectangle (an end inside, or a crossing of one of its sides).
	 */
	public boolean intersectsRect(Rectangle2 r) {
		if (Rectangle2.checkContainment(r.x, r.y, r.width, r.height, start.x, start.y, true)
				|| Rectangle2.checkContainment(r.x, r.y, r.width, r.height, end.x, end.y, true)) {
			return true;
		}
		Point p1 = new Point(r.x, r.y);
		Point p2 = new Point(r.x + r.width, r.y);
		Point p3 = new Point(r.x + r.width, r.y + r.height);
		Point p4 = new Point(r.x, r.y + r.height);
		return intersection(this, new LineSegment(p1, p2)) != null
				|| intersection(this, new LineSegment(p2, p3)) != null
				|| intersection(this, new LineSegment(p3, p4)) != null
				|| intersection(this, new LineSegment(p4, p1)) != null;
	}

	/**
	 * The point where the two segments cross, or null if they do not meet. Overlapping collinear
	 * segments give one of the shared points.
	 */
	public static Point intersection(LineSegment s1, LineSegment s2) {
		double d1x = s1.end.x - s1.start.x;
		double d1y = s1.end.y - s1.start.y;
		double d2x = s2.end.x - s2.start.x;
		double d2y = s2.end.y - s2.start.y;
		double denom = d1x * d2y - d1y * d2x;
		double ox = s2.start.x - s1.start.x;
		double oy = s2.start.y - s1.start.y;
		if (Math.abs(denom) < 1e-12) {
			if (Math.abs(ox * d1y - oy * d1x) > Ray.EPS) {
				return null;
			}
			if (s1.containsPoint(s2.start)) {
				return s2.start;
			}
			if (s1.containsPoint(s2.end)) {
				return s2.end;
			}
			if (s2.containsPoint(s1.start)) {
				return s1.start;
			}
			return null;
		}
		double t = (ox * d2y - oy * d2x) / denom;
		double u = (ox * d1y - oy * d1x) / denom;
		double e = 1e-9;
		if (t < -e || t > 1 + e || u < -e || u > 1 + e) {
			return null;
		}
		return new Point(s1.start.x + t * d1x, s1.start.y + t * d1y);
	}

	public static Point intersectionPoint(LineSegment s1, LineSegment s2) {
		return intersection(s1, s2);
	}

	public String toString() {
		return "[" + start + " - " + end + "]";
	}
}
