package com.velmetia.obf.geometry;

import java.awt.Insets;

/**
 * Space kept free on the four sides of a box.
 */
public class Metrics {
	public final double top;
	public final double left;
	public final double bottom;
	public final double right;

	public Metrics(double top, double left, double bottom, double right) {
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
	}

	public Metrics(Insets insets) {
		this(insets.top, insets.left, insets.bottom, insets.right);
	}

	/**
	 * The value as Metrics: Metrics as they are, Insets converted, anything else (null too) null.
	 */
	public static Metrics valueOf(Object value) {
		if (value instanceof Metrics) {
			return (Metrics) value;
		}
		if (value instanceof Insets) {
			return new Metrics((Insets) value);
		}
		return null;
	}

	public String toString() {
		return "Metrics[top=" + top + ", left=" + left + ", bottom=" + bottom + ", right=" + right + "]";
	}
}
