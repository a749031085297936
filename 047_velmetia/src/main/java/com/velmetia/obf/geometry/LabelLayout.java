package com.velmetia.obf.geometry;

/**
 * The extent of a label: its size, and the rectangle it covers.
 */
public interface LabelLayout {

	double getWidth();

	double getHeight();

	Rectangle2 asRectangle();
}
