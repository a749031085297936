package com.velmetia.obf.util;

import com.velmetia.obf.graph.DataMap2;

/**
 * A read-only value source that answers only the getters it overrides; an object value it does not
 * give is null.
 */
public abstract class ValueGetter implements DataMap2 {

	public Object get(Object key) {
		return null;
	}
}
