/*
 * Integer x, y, width and height values, tied to a settable Box.
 */
package com.velmetia.diagrams;

public interface Bounds extends Element2
{
	Box getBox();
	void setBox(Box value);
	int getX();
	void setX(int value);
	int getY();
	void setY(int value);
	int getWidth();
	void setWidth(int value);
	int getHeight();
	void setHeight(int value);
}
