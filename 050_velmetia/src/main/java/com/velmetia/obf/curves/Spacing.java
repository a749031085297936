package com.velmetia.obf.curves;

/**
 * The room an edge keeps: to its left and right neighbours along a node side, and the gap out to
 * the next edge.
 */
public interface Spacing {
	double getLeft();

	double getRight();

	double getGap();
}
