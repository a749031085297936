package com.velmetia.obf.util;

import com.velmetia.obf.graph.DataProvider;

/**
 * Data providers that are made, not registered.
 */
public class DataProviders {

	private DataProviders() {
	}

	/**
	 * A provider that gives the value for every key.
	 */
	public static DataProvider createConstant(final Object value) {
		return new Accessor() {
			public Object get(Object key) {
				return value;
			}
		};
	}
}
