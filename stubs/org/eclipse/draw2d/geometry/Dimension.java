/*
 * Stand-in for org.eclipse.draw2d.geometry.Dimension (Draw2D): the served 3.2 jar has no
 * preciseWidth() and preciseHeight(), which the layout code calls. Same members as the 3.2 class
 * otherwise, since the jar's own classes use them.
 */
package org.eclipse.draw2d.geometry;

import org.eclipse.swt.graphics.Image;

public class Dimension implements Cloneable, java.io.Serializable, Translatable {

	public static final Dimension SINGLETON = new Dimension();

	public int width;

	public int height;

	static final long serialVersionUID = 1;

	public Dimension() {
	}

	public Dimension(Dimension d) {
		width = d.width;
		height = d.height;
	}

	public Dimension(org.eclipse.swt.graphics.Point p) {
		width = p.x;
		height = p.y;
	}

	public Dimension(int w, int h) {
		width = w;
		height = h;
	}

	public Dimension(Image image) {
		org.eclipse.swt.graphics.Rectangle r = image.getBounds();
		width = r.width;
		height = r.height;
	}

	/**
	 * The width as a double: the precise value of a PrecisionDimension, else width.
	 */
	public double preciseWidth() {
		return this instanceof PrecisionDimension ? ((PrecisionDimension) this).preciseWidth : width;
	}

	/**
	 * The height as a double: the precise value of a PrecisionDimension, else height.
	 */
	public double preciseHeight() {
		return this instanceof PrecisionDimension ? ((PrecisionDimension) this).preciseHeight : height;
	}

	public boolean contains(Dimension d) {
		return width >= d.width && height >= d.height;
	}

	public boolean containsProper(Dimension d) {
		return width > d.width && height > d.height;
	}

	public void setSize(Dimension d) {
		width = d.width;
		height = d.height;
	}

	public int getArea() {
		return width * height;
	}

	public Dimension getCopy() {
		return new Dimension(this);
	}

	public Dimension getDifference(Dimension d) {
		return new Dimension(width - d.width, height - d.height);
	}

	public Dimension getExpanded(Dimension d) {
		return getCopy().expand(d);
	}

	public Dimension getExpanded(int w, int h) {
		return getCopy().expand(w, h);
	}

	public Dimension getIntersected(Dimension d) {
		return getCopy().intersect(d);
	}

	public Dimension getNegated() {
		return getCopy().negate();
	}

	public boolean equals(Object o) {
		if (o instanceof Dimension) {
			Dimension d = (Dimension) o;
			return d.width == width && d.height == height;
		}
		return false;
	}

	public boolean equals(int w, int h) {
		return width == w && height == h;
	}

	public Dimension expand(Dimension d) {
		return expand(d.width, d.height);
	}

	public Dimension expand(Point p) {
		return expand(p.x, p.y);
	}

	public Dimension expand(int w, int h) {
		width += w;
		height += h;
		return this;
	}

	public Dimension getScaled(double amount) {
		return getCopy().scale(amount);
	}

	public Dimension getTransposed() {
		return getCopy().transpose();
	}

	public Dimension getUnioned(Dimension d) {
		return getCopy().union(d);
	}

	public int hashCode() {
		return (width * height) ^ (width + height);
	}

	public Dimension intersect(Dimension d) {
		width = Math.min(d.width, width);
		height = Math.min(d.height, height);
		return this;
	}

	public boolean isEmpty() {
		return width <= 0 || height <= 0;
	}

	public Dimension negate() {
		width = -width;
		height = -height;
		return this;
	}

	public void performScale(double factor) {
		scale(factor);
	}

	/**
	 * A size has no location, so a translation leaves it as it is.
	 */
	public void performTranslate(int dx, int dy) {
	}

	public Dimension scale(double amount) {
		return scale(amount, amount);
	}

	public Dimension scale(double w, double h) {
		width = (int) Math.floor(width * w);
		height = (int) Math.floor(height * h);
		return this;
	}

	public Dimension shrink(int w, int h) {
		return expand(-w, -h);
	}

	public String toString() {
		return "Dimension(" + width + ", " + height + ")";
	}

	public Dimension transpose() {
		int temp = width;
		width = height;
		height = temp;
		return this;
	}

	public Dimension union(Dimension d) {
		width = Math.max(width, d.width);
		height = Math.max(height, d.height);
		return this;
	}
}
