/*
 * Map entry keyed by an int index, with a reserved unset value.
 */
package com.velmetia.bidimap;

import java.util.Map;

public interface IndexedEntry<T> extends Map.Entry<Integer, T> {
	final public static int UNSET_INDEX = Integer.MIN_VALUE,
			MIN_INDEX = UNSET_INDEX + 1; // -2147483647
	
	int getIndex();
}
