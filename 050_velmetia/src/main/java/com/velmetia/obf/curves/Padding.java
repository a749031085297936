package com.velmetia.obf.curves;

/**
 * The room kept between a node and the first edge routed around it.
 */
public interface Padding {
	double getGap();
}
