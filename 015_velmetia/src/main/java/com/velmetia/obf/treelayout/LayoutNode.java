package com.velmetia.obf.treelayout;

import com.velmetia.obf.envelope.Envelope;

import java.awt.geom.Point2D;

/**
 * The shape of a subtree as a placer moves it: the tree layouter's subtree shape, placed against
 * border lines and merged into them. Lines over x hold y values (a top or bottom line), lines over
 * y hold x values (a left or right line), as the shape's own border lines 0 to 3 (north, east,
 * south, west).
 */
public class LayoutNode {
	private final Flags placer;
	private final TreeLayouter2.SubtreeShape shape;
	/** The line the shape hangs from in its column, and the run of its route it stays below. */
	private Envelope hangLine;
	private Envelope route;

	LayoutNode(Flags placer, TreeLayouter2.SubtreeShape shape) {
		this.placer = placer;
		this.shape = shape;
	}

	TreeLayouter2.SubtreeShape getShape() {
		return shape;
	}

	/** The left of the root's box. */
	public double getX() {
		return shape.getOffsetX();
	}

	/** The top of the root's box. */
	public double getY() {
		return shape.getOffsetY();
	}

	public double getWidth() {
		return shape.getNodeBox().getWidth();
	}

	public double getHeight() {
		return shape.getNodeBox().getHeight();
	}

	public double getLeft() {
		return getX();
	}

	public double getTop() {
		return getY();
	}

	public double getRight() {
		return getX() + getWidth();
	}

	public double getBottom() {
		return getY() + getHeight();
	}

	public double getCenterX() {
		return getX() + getWidth() / 2;
	}

	public double getCenterY() {
		return getY() + getHeight() / 2;
	}

	public double getMinY() {
		return shape.getMinY();
	}

	public double getMaxY() {
		return shape.getMaxY();
	}

	public void setX(double x) {
		moveX(x - getX());
	}

	public void moveX(double dx) {
		shape.translate(dx, 0);
	}

	public void moveY(double dy) {
		shape.translate(0, dy);
	}

	public void shiftX(double dx) {
		moveX(dx);
	}

	public void shiftY(double dy) {
		moveY(dy);
	}

	public void translate(Point2D.Double d) {
		shape.translate(d.x, d.y);
	}

	/**
	 * How far the shape may move along the axis (0: x, 1: y) until its right (bottom) border
	 * touches the line; Double.MAX_VALUE where they do not face each other.
	 */
	public double distanceTo(int axis, Envelope line) {
		return shape.getBorderLine(axis == 0 ? 1 : 2).minGap(line);
	}

	/** Moves the shape so that its right border keeps gap to the left of the line. */
	public void placeLeftOf(Envelope line, double gap) {
		double d = shape.getBorderLine(1).minGap(line);
		if (d != Double.MAX_VALUE) {
			moveX(d - gap);
		}
	}

	/** Moves the shape so that its left border keeps gap to the right of the line. */
	public void placeRightOf(Envelope line, double gap) {
		double d = line.minGap(shape.getBorderLine(3));
		if (d != Double.MAX_VALUE) {
			moveX(gap - d);
		}
	}

	/** Moves the shape so that its top border keeps gap below the line. */
	public void placeBelow(Envelope line, double gap) {
		double d = line.minGap(shape.getBorderLine(0));
		if (d != Double.MAX_VALUE) {
			moveY(gap - d);
		}
	}

	/** Pushes the (bottom) line down to the shape's bottom border. */
	public void mergeBelow(Envelope line) {
		line.maxWithInPlace(shape.getBorderLine(2));
	}

	/** Pushes the (right) line to the shape's right border. */
	public void mergeRight(Envelope line) {
		line.maxWithInPlace(shape.getBorderLine(1));
	}

	/** Adds the bends of the root's incoming edge to the borders. */
	public void updateBorders() {
		shape.updateBorderLines();
	}

	/** Takes the borders of the child's shape into this shape. */
	public void addChild(LayoutNode child) {
		shape.copyBorderFrom(child.shape);
	}

	/** Ends a placement: the bends of the root's incoming edge go into the borders. */
	public void finishChildren() {
		updateBorders();
	}

	/** The subtree shape that the placer hands back. */
	public TreeLayouter2.SubtreeShape toShape() {
		return shape;
	}

	/**
	 * Takes this shape, where it now stands, into the shape of the subtree being laid out; the
	 * root's own shape takes the bends of its incoming edge instead.
	 */
	public void commit() {
		LayoutNode root = placer.current;
		if (root != null && root != this) {
			root.addChild(this);
		} else if (root == this) {
			updateBorders();
		}
	}

	/**
	 * The line (over x, holding y) that the shape hangs from: when anchored, it goes a spacing
	 * below it and the line is pushed down to the shape's bottom, so the next shape of the same
	 * line hangs below this one.
	 */
	public void setTopBorder(Envelope line) {
		hangLine = line;
	}

	public void setBottomBorder(Envelope line) {
		setTopBorder(line);
	}

	/** The run (over x, holding y) of the route that the shape's edge comes along. */
	public void setRoute(Envelope run) {
		route = run;
	}

	/** Puts the shape's left border gap right of the line (over y, holding x). */
	public void attachLeft(Envelope line, double gap) {
		placeRightOf(line, gap);
	}

	/** Puts the shape's right border gap left of the line (over y, holding x). */
	public void attachRight(Envelope line, double gap) {
		placeLeftOf(line, gap);
	}

	/** Fixes the shape attached to the left line: see {@link #anchor()}. */
	public void anchorLeft(Envelope line) {
		anchor();
	}

	public void anchorRight(Envelope line) {
		anchor();
	}

	/**
	 * Moves the shape down a spacing below its hang line, its route's run and all the subtree
	 * holds so far where they face each other; then pushes the hang line down to its bottom.
	 */
	private void anchor() {
		LayoutNode root = placer.current;
		Envelope[] lines = { hangLine, route, root != null && root != this ? root.shape.getBorderLine(2) : null };
		double dy = -Double.MAX_VALUE;
		for (Envelope line : lines) {
			double d = line == null ? Double.MAX_VALUE : line.minGap(shape.getBorderLine(0));
			if (d != Double.MAX_VALUE) {
				dy = Math.max(dy, placer.spacing - d);
			}
		}
		if (dy != -Double.MAX_VALUE) {
			moveY(dy);
		}
		if (hangLine != null) {
			mergeBelow(hangLine);
		}
	}

	/** Adds a line over x holding y to the borders, as a segment. */
	public void addBorderLine(Envelope line) {
		double y = line.getValue();
		shape.addBorderSegment(line.getMin(), y, line.getMax(), y);
	}

	/** Extends the left border by the line (over y, holding x). */
	public void setBorder(Envelope line) {
		shape.getBorderLine(3).minWithInPlace(line);
	}

	/** The leftmost x of the shape's left border. */
	public double getBorderOffset() {
		return shape.getBorderLine(3).minValue();
	}
}
