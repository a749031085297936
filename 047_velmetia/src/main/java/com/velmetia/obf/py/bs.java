package com.velmetia.obf.py;

/**
 * A lane (swimlane) of a layered drawing: its insets, least width and weight, and its place
 * after the placement.
 */
public interface bs {
	int aLV();

	double aLR();

	double aLS();

	double aLQ();

	double aLP();

	/** Sets the lane's start. */
	void g(double start);

	/** Sets the lane's width. */
	void h(double width);
}
