package com.velmetia.obf.util;

/**
 * Comparisons of numbers.
 */
public class NumberUtil {

	private NumberUtil() {
	}

	public static int compare(int a, int b) {
		return Integer.compare(a, b);
	}
}
