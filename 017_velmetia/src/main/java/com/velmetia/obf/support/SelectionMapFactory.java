package com.velmetia.obf.support;

import com.velmetia.obf.graph.SelectionMap;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates the maps that hold the marks of selected nodes and edges.
 */
public class SelectionMapFactory {

	private SelectionMapFactory() {
	}

	/**
	 * A map over nodes and edges alike; an element without a value reads as null (false).
	 */
	public static SelectionMap createMap() {
		final Map<Object, Object> values = new HashMap<Object, Object>();
		return new SelectionMap() {
			public Object get(Object key) {
				return values.get(key);
			}

			public void set(Object key, Object value) {
				values.put(key, value);
			}
		};
	}
}
