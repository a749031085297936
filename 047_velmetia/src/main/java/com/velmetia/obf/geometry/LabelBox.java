package com.velmetia.obf.geometry;

/**
 * A rectangle that may be rotated. It is given by its anchor (the lower left corner when not
 * rotated), its width and height, and its up vector, the unit direction from the anchor along the
 * height side; (0, -1) is the unrotated box in screen coordinates. The width side runs from the
 * anchor in the direction (-upY, upX).
 */
public class LabelBox implements LabelLayout {
	private double anchorX;
	private double anchorY;
	private double width;
	private double height;
	private double upX = 0;
	private double upY = -1;

	/**
	 * An unrotated box with its anchor (lower left corner) at x, y.
	 */
	public LabelBox(double x, double y, double width, double height) {
		this.anchorX = x;
		this.anchorY = y;
		this.width = width;
		this.height = height;
	}

	/**
	 * A box with its anchor at x, y and the given up vector.
	 */
	public LabelBox(double x, double y, double width, double height, double upX, double upY) {
		this(x, y, width, height);
		this.upX = upX;
		this.upY = upY;
	}

	public LabelBox(Point anchor, Size2 size) {
		this(anchor.x, anchor.y, size.width, size.height);
	}

	public LabelBox(Point anchor, LabelLayout size) {
		this(anchor.x, anchor.y, size.getWidth(), size.getHeight());
	}

	/**
	 * The unrotated box covering the rectangle.
	 */
	public LabelBox(Rectangle2 r) {
		this(r.x, r.y + r.height, r.width, r.height);
	}

	public LabelBox(LabelBox b) {
		this(b.anchorX, b.anchorY, b.width, b.height);
		this.upX = b.upX;
		this.upY = b.upY;
	}

	public double getX() {
		return anchorX;
	}

	public double getY() {
		return anchorY;
	}

	public double getAnchorX() {
		return anchorX;
	}

	public double getAnchorY() {
		return anchorY;
	}

	public Point getAnchor() {
		return new Point(anchorX, anchorY);
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	public double getUpX() {
		return upX;
	}

	public double getUpY() {
		return upY;
	}

	public double dirX() {
		return upX;
	}

	public double dirY() {
		return upY;
	}

	public double getNormalX() {
		return upX;
	}

	public double getNormalY() {
		return upY;
	}

	public void setSize(double width, double height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Sets the up vector (normalized here).
	 */
	public void setUpVector(double x, double y) {
		double len = Math.sqrt(x * x + y * y);
		if (len > 0) {
			upX = x / len;
			upY = y / len;
		}
	}

	/**
	 * The rotation, clockwise in screen coordinates, from the unrotated up vector (0, -1).
	 */
	public double getAngle() {
		return Math.atan2(upX, -upY);
	}

	/**
	 * Rotates the box about its anchor to the given angle (see getAngle).
	 */
	public void setAngle(double angle) {
		upX = Math.sin(angle);
		upY = -Math.cos(angle);
		if (Math.abs(upX) < 1e-12) {
			upX = 0;
		}
		if (Math.abs(upY) < 1e-12) {
			upY = 0;
		}
	}

	public void moveTo(double x, double y) {
		anchorX = x;
		anchorY = y;
	}

	public void setLocation(double x, double y) {
		moveTo(x, y);
	}

	public void shift(double dx, double dy) {
		anchorX += dx;
		anchorY += dy;
	}

	public Point getCenter() {
		return new Point(anchorX + 0.5 * (height * upX - width * upY), anchorY + 0.5 * (height * upY + width * upX));
	}

	/**
	 * Moves the box so that its center is at x, y.
	 */
	public void setCenter(double x, double y) {
		Point c = getCenter();
		shift(x - c.x, y - c.y);
	}

	public void setCenter(Point p) {
		setCenter(p.x, p.y);
	}

	/**
	 * The corner opposite the anchor.
	 */
	public Point getFarCorner() {
		return new Point(anchorX + height * upX - width * upY, anchorY + height * upY + width * upX);
	}

	/**
	 * The smallest axis-parallel rectangle that holds the box.
	 */
	public Rectangle2 getBounds() {
		Point[] c = corners(this);
		double minX = c[0].x, maxX = c[0].x, minY = c[0].y, maxY = c[0].y;
		for (int i = 1; i < 4; i++) {
			minX = Math.min(minX, c[i].x);
			maxX = Math.max(maxX, c[i].x);
			minY = Math.min(minY, c[i].y);
			maxY = Math.max(maxY, c[i].y);
		}
		return new Rectangle2(minX, minY, maxX - minX, maxY - minY);
	}

	public Rectangle2 asRectangle() {
		return getBounds();
	}

	/**
	 * The corners: anchor, the end of the height side, the far corner, the end of the width side.
	 */
	public static Point[] corners(LabelBox b) {
		double hx = b.height * b.upX;
		double hy = b.height * b.upY;
		double wx = -b.width * b.upY;
		double wy = b.width * b.upX;
		return new Point[] { new Point(b.anchorX, b.anchorY), new Point(b.anchorX + hx, b.anchorY + hy),
				new Point(b.anchorX + hx + wx, b.anchorY + hy + wy), new Point(b.anchorX + wx, b.anchorY + wy) };
	}

	public static Point[] getCorners(LabelBox b) {
		return corners(b);
	}

	/**
	 * True if p lies in the box or within eps of it.
	 */
	public static boolean contains(LabelBox b, Point p, double eps) {
		double px = p.x - b.anchorX;
		double py = p.y - b.anchorY;
		double alongUp = px * b.upX + py * b.upY;
		double alongWidth = -px * b.upY + py * b.upX;
		return alongUp >= -eps && alongUp <= b.height + eps && alongWidth >= -eps && alongWidth <= b.width + eps;
	}

	public static boolean containsPoint(LabelBox b, Point p, double eps) {
		return contains(b, p, eps);
	}

	/**
	 * True if the box a holds the box b (each corner of b within eps of a).
	 */
	public static boolean overlaps(LabelBox a, LabelBox b, double eps) {
		Point[] c = corners(b);
		for (int i = 0; i < c.length; i++) {
			if (!contains(a, c[i], eps)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True if the box a holds the rectangle r (each corner of r within eps of a).
	 */
	public static boolean overlaps(LabelBox a, Rectangle2 r, double eps) {
		return overlaps(a, new LabelBox(r), eps);
	}

	/**
	 * True if the segment meets the box (within eps).
	 */
	public static boolean intersectsSegment(LabelBox b, LineSegment s, double eps) {
		if (contains(b, s.getStart(), eps) || contains(b, s.getEnd(), eps)) {
			return true;
		}
		Point[] c = corners(b);
		for (int i = 0; i < 4; i++) {
			if (LineSegment.intersection(s, new LineSegment(c[i], c[(i + 1) % 4])) != null) {
				return true;
			}
		}
		return false;
	}

	public Size2 getSize() {
		return new Size2(width, height);
	}

	/**
	 * A copy of the box moved by dx, dy.
	 */
	public LabelBox moveBy(double dx, double dy) {
		LabelBox b = new LabelBox(this);
		b.shift(dx, dy);
		return b;
	}

	// ---- the same operations under the names of the label and routing code

	public void translate(double dx, double dy) {
		shift(dx, dy);
	}

	public double getDirX() {
		return upX;
	}

	public double getDirY() {
		return upY;
	}

	public Point getLocation() {
		return getAnchor();
	}

	public Point getMinCorner() {
		return getAnchor();
	}

	public Point getMaxCorner() {
		return getFarCorner();
	}

	public double getCenterX() {
		return getCenter().x;
	}

	public double getCenterY() {
		return getCenter().y;
	}

	public Rectangle2 getBoundingBox() {
		return getBounds();
	}

	public Rectangle2 getRectangle() {
		return getBounds();
	}

	public Rectangle2 getBox() {
		return getBounds();
	}

	public Rectangle2 toRectangle() {
		return getBounds();
	}

	public static boolean containsBounds(LabelBox a, LabelBox b, double eps) {
		return overlaps(a, b, eps);
	}

	public boolean equals(Object o) {
		if (!(o instanceof LabelBox)) {
			return false;
		}
		LabelBox b = (LabelBox) o;
		return b.anchorX == anchorX && b.anchorY == anchorY && b.width == width && b.height == height
				&& b.upX == upX && b.upY == upY;
	}

	public int hashCode() {
		long bits = Double.doubleToLongBits(anchorX) ^ Double.doubleToLongBits(anchorY) * 31
				^ Double.doubleToLongBits(width) * 17 ^ Double.doubleToLongBits(height) * 13;
		return (int) (bits ^ (bits >>> 32));
	}

	public String toString() {
		return "[anchor " + anchorX + ',' + anchorY + " size " + width + ',' + height + " up " + upX + ',' + upY + ']';
	}
}
