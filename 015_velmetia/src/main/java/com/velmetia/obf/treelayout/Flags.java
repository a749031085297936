package com.velmetia.obf.treelayout;

/**
 * Switches that the layout loops read to stop early or take a shortcut. They are off.
 */
public class Flags {
	public static boolean stop;
	public static boolean enabled;
	public static boolean dog;
	public static boolean opaque;
	public static boolean flag;
}
