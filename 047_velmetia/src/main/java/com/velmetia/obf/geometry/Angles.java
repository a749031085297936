package com.velmetia.obf.geometry;

import com.velmetia.obf.graph.ListCell;
import com.velmetia.obf.graph.PointList;

import java.util.Arrays;

/**
 * Angle conversions and the convex hull of points.
 */
public final class Angles {

	private Angles() {
	}

	public static double toDegrees(double radians) {
		return radians * 180.0 / Math.PI;
	}

	public static double toRadians(double degrees) {
		return degrees * Math.PI / 180.0;
	}

	/**
	 * The angle brought into [0, 2π), e.g. -π/2 becomes 3π/2.
	 */
	public static double normalizeAngle(double radians) {
		double a = radians % (2 * Math.PI);
		return a < 0 ? a + 2 * Math.PI : a;
	}

	/**
	 * The convex hull of the points, counter-clockwise (in a y-up system) from the lowest, leftmost
	 * point; collinear points on the hull are left out.
	 */
	public static PointList convexHull(PointList points) {
		Point[] p = new Point[points.size()];
		int n = 0;
		for (ListCell c = points.firstCell(); c != null; c = c.succ()) {
			p[n++] = (Point) c.getInfo();
		}
		Arrays.sort(p, 0, n);
		PointList hull = new PointList();
		if (n < 3) {
			for (int i = 0; i < n; i++) {
				hull.add(p[i]);
			}
			return hull;
		}
		Point[] h = new Point[2 * n];
		int k = 0;
		for (int i = 0; i < n; i++) {
			while (k >= 2 && cross(h[k - 2], h[k - 1], p[i]) <= 0) {
				k--;
			}
			h[k++] = p[i];
		}
		for (int i = n - 2, t = k + 1; i >= 0; i--) {
			while (k >= t && cross(h[k - 2], h[k - 1], p[i]) <= 0) {
				k--;
			}
			h[k++] = p[i];
		}
		for (int i = 0; i < k - 1; i++) {
			hull.add(h[i]);
		}
		return hull;
	}

	/**
	 * True if the three points lie on one line.
	 */
	public static boolean isCollinear(Point a, Point b, Point c) {
		return Math.abs(cross(a, b, c)) < 1e-9;
	}

	private static double cross(Point o, Point a, Point b) {
		return (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x);
	}
}
