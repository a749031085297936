package com.velmetia.obf.layout;

/**
 * Plane vectors and the linear transforms (rotations, mirrorings) that turn a layout's drawing
 * direction.
 */
public final class LayoutGeometry {

	private LayoutGeometry() {
	}

	/**
	 * A vector of the plane; the four unit vectors name the sides of a box (y grows downwards).
	 */
	public static final class Direction {
		public static final Direction TOP = new Direction(0, -1);
		public static final Direction BOTTOM = new Direction(0, 1);
		public static final Direction LEFT = new Direction(-1, 0);
		public static final Direction RIGHT = new Direction(1, 0);

		private final double x;
		private final double y;

		private Direction(double x, double y) {
			this.x = x;
			this.y = y;
		}

		public static Direction of(double x, double y) {
			return new Direction(x, y);
		}

		/**
		 * The x (0) or y (1) component.
		 */
		public double component(int index) {
			if (index == 0) {
				return x;
			} else if (index == 1) {
				return y;
			}
			throw new IndexOutOfBoundsException("component " + index);
		}

		/**
		 * The vector the transform maps this one to.
		 */
		public Direction transform(Transform t) {
			return new Direction(t.m00 * x + t.m01 * y, t.m10 * x + t.m11 * y);
		}

		public boolean equals(Object o) {
			return o instanceof Direction && ((Direction) o).x == x && ((Direction) o).y == y;
		}

		public int hashCode() {
			return Double.hashCode(x) * 31 + Double.hashCode(y);
		}

		public String toString() {
			return "(" + x + ", " + y + ")";
		}
	}

	/**
	 * A linear transform of the plane, given by its matrix: (x, y) goes to
	 * (m00 x + m01 y, m10 x + m11 y).
	 */
	public static final class Transform {
		private final double m00;
		private final double m01;
		private final double m10;
		private final double m11;

		public Transform(double m00, double m01, double m10, double m11) {
			this.m00 = m00;
			this.m01 = m01;
			this.m10 = m10;
			this.m11 = m11;
		}
	}
}
