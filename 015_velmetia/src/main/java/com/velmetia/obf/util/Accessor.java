package com.velmetia.obf.util;

import com.velmetia.obf.graph.DataProvider;

/**
 * A base for data providers that compute their values: a subclass overrides get or the typed
 * getters it answers. The others derive from get, which by default has no values to give.
 */
public abstract class Accessor implements DataProvider {

	public Object get(Object key) {
		throw new UnsupportedOperationException("no object values");
	}
}
