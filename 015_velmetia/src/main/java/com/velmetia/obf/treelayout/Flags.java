package com.velmetia.obf.treelayout;

import com.velmetia.obf.geometry.Point;

/**
 * Switches that the layout loops read to stop early or take a shortcut. They are off.
 */
public class Flags {
	public static boolean stop;
	public static boolean enabled;
	public static boolean dog;
	public static boolean opaque;
	public static boolean flag;

	/**
	 * A layout orientation: one of the eight turns and mirrorings of the plane that map the axes
	 * onto axes. x' = xx * x + xy * y, y' = yx * x + yy * y.
	 */
	public static final class LayoutOption {
		/** The orientation that leaves everything as it is. */
		public static final LayoutOption DEFAULT = new LayoutOption(1, 0, 0, 1);

		private final int xx, xy, yx, yy;

		public LayoutOption(int xx, int xy, int yx, int yy) {
			this.xx = xx;
			this.xy = xy;
			this.yx = yx;
			this.yy = yy;
		}

		/**
		 * The orientation that undoes this one.
		 */
		public LayoutOption inverse() {
			return new LayoutOption(xx, yx, xy, yy);
		}

		/**
		 * The image of the x axis (0) or the y axis (1).
		 */
		public Vector2 getAxis(int i) {
			return i == 0 ? new Vector2(xx, yx) : new Vector2(xy, yy);
		}

		public boolean equals(Object o) {
			if (!(o instanceof LayoutOption)) {
				return false;
			}
			LayoutOption l = (LayoutOption) o;
			return l.xx == xx && l.xy == xy && l.yx == yx && l.yy == yy;
		}

		public int hashCode() {
			return ((xx * 3 + xy) * 3 + yx) * 3 + yy;
		}
	}

	/**
	 * A vector of the plane. The sides of a box are the unit vectors north (0, -1), east (1, 0),
	 * south (0, 1) and west (-1, 0), numbered 0 to 3.
	 */
	public static final class Vector2 {
		public static final Vector2 TOP = new Vector2(0, -1);
		public static final Vector2 RIGHT = new Vector2(1, 0);
		public static final Vector2 BOTTOM = new Vector2(0, 1);
		public static final Vector2 LEFT = new Vector2(-1, 0);

		private final double x, y;

		public Vector2(double x, double y) {
			this.x = x;
			this.y = y;
		}

		public static Vector2 of(double x, double y) {
			return new Vector2(x, y);
		}

		public static Vector2 fromPoint(Point p) {
			return new Vector2(p.x, p.y);
		}

		public static Vector2 forSide(int side) {
			switch (side) {
			case 0:
				return new Vector2(0, -1);
			case 1:
				return new Vector2(1, 0);
			case 2:
				return new Vector2(0, 1);
			default:
				return new Vector2(-1, 0);
			}
		}

		public Vector2 apply(LayoutOption lo) {
			return new Vector2(lo.xx * x + lo.xy * y, lo.yx * x + lo.yy * y);
		}

		/**
		 * The x (0) or y (1) component.
		 */
		public double get(int i) {
			return i == 0 ? x : y;
		}

		/**
		 * The side this unit vector points to.
		 */
		public int toSide() {
			if (y < 0) {
				return 0;
			}
			if (x > 0) {
				return 1;
			}
			return y > 0 ? 2 : 3;
		}

		public boolean equals(Object o) {
			return o instanceof Vector2 && ((Vector2) o).x == x && ((Vector2) o).y == y;
		}

		public int hashCode() {
			return Double.hashCode(x) * 31 + Double.hashCode(y);
		}

		/**
		 * The sign of the vector along its axis: -1 or 1 (0 for the zero vector).
		 */
		public int orientation() {
			double v = x != 0 ? x : y;
			return v < 0 ? -1 : v > 0 ? 1 : 0;
		}
	}
}
