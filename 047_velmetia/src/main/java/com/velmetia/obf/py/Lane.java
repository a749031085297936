package com.velmetia.obf.py;

/**
 * A lane (swimlane) of a layered drawing: its insets, least width and weight, and its place
 * after the placement.
 */
public interface Lane {
	int getIndex();

	double getStartInset();

	double getEndInset();

	double getMinWidth();

	double getWeight();

	/** Sets the lane's start. */
	void setStart(double start);

	/** Sets the lane's width. */
	void setWidth(double width);
}
