package com.velmetia.layout;

/**
 * A switch that the layout loops read to stop early. It is off.
 */
public class ControlFlags {
	public static boolean halt;
}
