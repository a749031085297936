package com.velmetia.obf.geometry;

/**
 * Immutable width and height.
 */
public class Size2 implements Comparable {
	public final double width;
	public final double height;

	public Size2(double width, double height) {
		this.width = width;
		this.height = height;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	public int hashCode() {
		long bits = Double.doubleToLongBits(width) ^ (Double.doubleToLongBits(height) << 1);
		return (int) (bits ^ (bits >> 32));
	}

	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || o.getClass() != Size2.class) {
			return false;
		}
		Size2 s = (Size2) o;
		return s.width == width && s.height == height;
	}

	/**
	 * Orders by width, then by height.
	 */
	public int compareTo(Object o) {
		Size2 s = (Size2) o;
		if (width != s.width) {
			return width < s.width ? -1 : 1;
		}
		if (height != s.height) {
			return height < s.height ? -1 : 1;
		}
		return 0;
	}

	public String toString() {
		return "[" + width + ',' + height + ']';
	}
}
