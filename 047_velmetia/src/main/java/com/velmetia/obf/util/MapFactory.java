package com.velmetia.obf.util;

import com.velmetia.obf.graph.NodeMap;

import java.util.HashMap;
import java.util.Map;

/**
 * Node maps that belong to no graph (kept for the run of one algorithm).
 */
public final class MapFactory {

	private MapFactory() {
	}

	public static NodeMap createNodeMap() {
		final Map values = new HashMap();
		return new NodeMap() {
			public Object get(Object node) {
				return values.get(node);
			}

			public void set(Object node, Object value) {
				values.put(node, value);
			}
		};
	}
}
