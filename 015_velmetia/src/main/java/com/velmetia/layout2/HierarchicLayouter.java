package com.velmetia.layout2;

/**
 * The hierarchic layouter of the layered layout. Its phases read only its mode flag, which stays
 * 0, the normal mode; no caller sets it.
 */
public class HierarchicLayouter {
	public static int mode;
}
