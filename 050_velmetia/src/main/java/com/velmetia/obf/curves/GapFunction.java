package com.velmetia.obf.curves;

/**
 * For each side of a node, the ratio of the end gap before the first port to the distance between
 * two ports.
 */
public interface GapFunction {
	double getGapRatio(int side);
}
