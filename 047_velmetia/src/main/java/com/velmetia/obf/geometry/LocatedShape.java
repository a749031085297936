package com.velmetia.obf.geometry;

/**
 * A shape placed in the plane: its position, its size and the box they make.
 */
public interface LocatedShape {
	Point getPosition();

	LabelLayout getSize();

	Rectangle2 getBounds();
}
