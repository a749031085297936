package com.velmetia.obf.util;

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
}
