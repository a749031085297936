package com.velmetia.obf.geometry;

import java.awt.Insets;

/**
 * Space kept free on the four sides of a box, given top, right, bottom, left.
 */
public class Margins {
	public final double top;
	public final double right;
	public final double bottom;
	public final double left;

	public Margins(double top, double right, double bottom, double left) {
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		this.left = left;
	}

	public Margins(Insets insets) {
		this(insets.top, insets.right, insets.bottom, insets.left);
	}

	/**
	 * The value as Margins: Margins as they are, Insets converted, anything else (null too) null.
	 */
	public static Margins valueOf(Object value) {
		if (value instanceof Margins) {
			return (Margins) value;
		}
		if (value instanceof Insets) {
			return new Margins((Insets) value);
		}
		return null;
	}

	public String toString() {
		return "Margins[top=" + top + ", right=" + right + ", bottom=" + bottom + ", left=" + left + "]";
	}
}
