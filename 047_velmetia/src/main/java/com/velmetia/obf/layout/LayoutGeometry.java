package com.velmetia.obf.layout;

import java.awt.geom.AffineTransform;

/**
 * The directions and transforms the subtree shapes of the tree layouts are moved and turned by.
 */
public final class LayoutGeometry {

	private LayoutGeometry() {
	}

	/**
	 * A direction on the drawing plane as a vector: the four sides of a shape have unit length,
	 * and an offset along one of them is the side scaled by its length.
	 */
	public static final class Direction {

		public static final Direction TOP = new Direction(0, -1);

		public static final Direction RIGHT = new Direction(1, 0);

		public static final Direction BOTTOM = new Direction(0, 1);

		public static final Direction LEFT = new Direction(-1, 0);

		/** No move at all. */
		public static final Direction NONE = new Direction(0, 0);

		private final double x;

		private final double y;

		private Direction(double x, double y) {
			this.x = x;
			this.y = y;
		}

		/**
		 * The side of the given index, in the order of a shape's ranges: 0 top, 1 right, 2 bottom,
		 * 3 left; any other index gives NONE.
		 */
		public static Direction fromIndex(int index) {
			switch (index) {
				case 0:
					return TOP;
				case 1:
					return RIGHT;
				case 2:
					return BOTTOM;
				case 3:
					return LEFT;
				default:
					return NONE;
			}
		}

		/** The x (0) or y (1) component. */
		public double component(int index) {
			return index == 0 ? x : y;
		}

		/** -1 for the sides towards smaller coordinates (top, left), 1 for the others, 0 for NONE. */
		public double getSign() {
			return Math.signum(x + y);
		}

		public Direction times(double factor) {
			return new Direction(x * factor, y * factor);
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Direction d && d.x == x && d.y == y;
		}

		@Override
		public int hashCode() {
			return Double.hashCode(x) * 31 + Double.hashCode(y);
		}
	}

	/**
	 * The turn or mirroring that lays a tree out in another orientation.
	 */
	public static final class Transform {

		private final AffineTransform matrix;

		public Transform(AffineTransform matrix) {
			this.matrix = matrix;
		}

		public AffineTransform getMatrix() {
			return matrix;
		}
	}
}
