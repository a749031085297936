package com.velmetia.obf.util;

import java.util.Arrays;

/**
 * A pair of values.
 */
public class DataKeys {
	public final Object first;
	public final Object second;

	private DataKeys(Object first, Object second) {
		this.first = first;
		this.second = second;
	}

	public static DataKeys of(Object first, Object second) {
		return new DataKeys(first, second);
	}

	/**
	 * A key made of the given parts: keys of equal parts are equal.
	 */
	public static Object pairKey(Object first, Object second) {
		return Arrays.asList(first, second);
	}

	public static Object tripleKey(Object first, Object second, Object third) {
		return Arrays.asList(first, second, third);
	}

	public static Object quadrupleKey(Object first, Object second, Object third, Object fourth) {
		return Arrays.asList(first, second, third, fourth);
	}
}
