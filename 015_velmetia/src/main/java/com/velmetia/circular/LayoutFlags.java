package com.velmetia.circular;

/**
 * The switch that the circular layout's loops read to leave early; it is off.
 */
class LayoutFlags {
	static boolean alternate;
}
