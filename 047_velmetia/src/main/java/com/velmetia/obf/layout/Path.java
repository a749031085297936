package com.velmetia.obf.layout;

import com.velmetia.obf.envelope.Envelope;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * The outlines the tree layouts place subtrees by.
 */
public final class Path {

	private Path() {
	}

	/**
	 * The outline of a subtree: the box of its root node and, for each side, the border line that
	 * the subtree's boxes reach on that side (0 top, 1 right, 2 bottom, 3 left). The top and bottom
	 * lines run along x and hold y values, the right and left lines run along y and hold x
	 * values. The pivot is the point the shape is placed by (at first the root box's top left
	 * corner), the anchor the point where the edge from the parent ends (the root box's center).
	 */
	public static class Shape {

		private Rectangle2D.Double root;

		private Envelope[] borders = new Envelope[4];

		private double pivotX;

		private double pivotY;

		public Shape(double x, double y, double width, double height) {
			// a box without extent becomes a one unit wide one around its place, since a border
			// line needs a range
			if (width <= 0) {
				width = 1;
				x -= 0.5;
			}
			if (height <= 0) {
				height = 1;
				y -= 0.5;
			}
			root = new Rectangle2D.Double(x, y, width, height);
			borders[0] = new Envelope(x, x + width, y);
			borders[1] = new Envelope(y, y + height, x + width);
			borders[2] = new Envelope(x, x + width, y + height);
			borders[3] = new Envelope(y, y + height, x);
			pivotX = x;
			pivotY = y;
		}

		private void addBox(Rectangle2D box) {
			borders[0].minWithRange(box.getMinX(), box.getMaxX(), box.getMinY());
			borders[1].maxWithRange(box.getMinY(), box.getMaxY(), box.getMaxX());
			borders[2].maxWithRange(box.getMinX(), box.getMaxX(), box.getMaxY());
			borders[3].minWithRange(box.getMinY(), box.getMaxY(), box.getMinX());
		}

		/**
		 * A new shape that is this one moved by the matrix (a turn by quarter turns or a mirroring
		 * keeps its boxes boxes): the columns between the top and bottom lines and the rows
		 * between the left and right lines are carried over, as are the root box and the pivot.
		 */
		public Shape transform(AffineTransform matrix) {
			Rectangle2D box = matrix.createTransformedShape(root).getBounds2D();
			Shape result = new Shape(box.getX(), box.getY(), box.getWidth(), box.getHeight());
			for (Rectangle2D part : parts())
				result.addBox(matrix.createTransformedShape(part).getBounds2D());
			Point2D pivot = matrix.transform(new Point2D.Double(pivotX, pivotY), null);
			result.pivotX = pivot.getX();
			result.pivotY = pivot.getY();
			return result;
		}

		/** The boxes between opposite border lines, where both lines have a value. */
		private List<Rectangle2D> parts() {
			List<Rectangle2D> parts = new ArrayList<>();
			for (int side = 0; side < 2; side++) {
				Envelope low = borders[side == 0 ? 0 : 3];
				Envelope high = borders[side == 0 ? 2 : 1];
				List<Double> cuts = new ArrayList<>();
				for (Envelope line : new Envelope[] { low, high })
					for (Envelope.Segment s = line.firstSegment(); s != null; s = line.nextSegment(s)) {
						cuts.add(line.absoluteX(s));
						cuts.add(line.endX(s));
					}
				cuts.sort(null);
				double from = Math.max(low.getMin(), high.getMin());
				double to = Math.min(low.getMax(), high.getMax());
				for (int i = 0; i + 1 < cuts.size(); i++) {
					double a = Math.max(cuts.get(i), from), b = Math.min(cuts.get(i + 1), to);
					if (a >= b)
						continue;
					double v1 = low.valueAt((a + b) / 2), v2 = high.valueAt((a + b) / 2);
					if (v1 > v2 || Math.abs(v1) == Double.MAX_VALUE || Math.abs(v2) == Double.MAX_VALUE)
						continue;
					parts.add(side == 0 ? new Rectangle2D.Double(a, v1, b - a, v2 - v1) : new Rectangle2D.Double(v1, a, v2 - v1, b - a));
				}
			}
			return parts;
		}

		/** Makes this shape the original shape moved by the transform. */
		public void transformFrom(Shape original, LayoutGeometry.Transform transform) {
			copyFrom(original.transform(transform.getMatrix()));
		}

		/** Takes over the root box, the border lines and the pivot of the other shape. */
		public void copyFrom(Shape other) {
			root = (Rectangle2D.Double) other.root.clone();
			for (int i = 0; i < 4; i++)
				borders[i] = other.borders[i].mirror(false, false);
			pivotX = other.pivotX;
			pivotY = other.pivotY;
		}

		/** Moves the shape so that its bounds begin at the origin. */
		public void normalize() {
			translate(-getMinX(), -getMinY());
		}

		public void translate(double dx, double dy) {
			root.x += dx;
			root.y += dy;
			pivotX += dx;
			pivotY += dy;
			for (int i = 0; i < 4; i++) {
				boolean alongX = i % 2 == 0;
				borders[i].shiftX(alongX ? dx : dy);
				borders[i].shiftY(alongX ? dy : dx);
			}
		}

		/** The border line of a side: 0 top, 1 right, 2 bottom, 3 left. */
		public Envelope getRange(int side) {
			return borders[side];
		}

		public double getMinX() {
			return Math.min(Math.min(borders[0].getMin(), borders[2].getMin()), borders[3].minValue());
		}

		public double getMaxX() {
			return Math.max(Math.max(borders[0].getMax(), borders[2].getMax()), borders[1].maxValue());
		}

		public double getMinY() {
			return Math.min(Math.min(borders[1].getMin(), borders[3].getMin()), borders[0].minValue());
		}

		public double getMaxY() {
			return Math.max(Math.max(borders[1].getMax(), borders[3].getMax()), borders[2].maxValue());
		}

		/** The bounds of the whole shape. */
		public Rectangle2D getBounds2D() {
			return new Rectangle2D.Double(getMinX(), getMinY(), getMaxX() - getMinX(), getMaxY() - getMinY());
		}

		/** The root node's box. */
		public Rectangle2D getBounds() {
			return (Rectangle2D) root.clone();
		}

		/** Sets the pivot without moving the shape. */
		public void setOrigin(double x, double y) {
			pivotX = x;
			pivotY = y;
		}

		public double getPivotX() {
			return pivotX;
		}

		public double getPivotY() {
			return pivotY;
		}

		public double getAnchorX() {
			return root.getCenterX();
		}

		public double getAnchorY() {
			return root.getCenterY();
		}
	}
}
