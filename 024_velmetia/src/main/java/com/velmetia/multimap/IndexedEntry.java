/*
 * An Integer-keyed Map.Entry exposing its index, with sentinel ANY at Integer.MIN_VALUE and LAST
 * one above it.
 */
package com.velmetia.multimap;

import java.util.Map;

public interface IndexedEntry<T> extends Map.Entry<Integer, T> {
	public static final int ANY = Integer.MIN_VALUE;
	public static final int LAST = ANY+1;

	public int getIndex();
}
