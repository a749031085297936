/*
 * Stores timing and cache counters under the string keys defined here in a plain map, with typed
 * getters that read a missing key as zero.
 */
package com.velmetia.obf.frontend;

import java.util.HashMap;
import java.util.Map;

public class Statistics {
	public static final String TIMING_PARSING = "context.timings.Parsing";

	public static final String TIMING_TOTAL = "context.timings.Total";

	public static final String TIMING_COLLECTING_RESULT_NODES = "context.timings.CollectingResultNodes";

	public static final String TIMING_CONVERTING_TO_MODEL_MAPPING_INPUT = "context.timings.ConvertingToModelMappingInput";

	public static final String TIMING_FRAGMENT_MATCHING = "context.timings.FragmentMatching";

	public static final String TIMING_GRAPH_PATH_FINDING = "context.timings.GraphPathFinding";

	public static final String CACHE_NEW_SCOPE_ACCESSES = "parser.caches.NewScopeAccesses";

	public static final String CACHE_PARENT_SCOPE_ACCESSES = "parser.caches.ParentScopeAccesses";

	public static final String CACHE_TEMPLATE_SCOPE_ACCESSES = "parser.caches.TemplateScopeAccesses";

	public static final String CACHE_NEW_PARSINGS = "parser.caches.NewParsings";

	/**
	 * Values are untyped; reading a key with the wrong typed getter, such as getInt on a stored
	 * Long, throws ClassCastException.
	 */
	private final Map<String, Object> values = new HashMap();

	public Object get(String key) {
		return this.values.get(key);
	}

	public int getInt(String key) {
		Object value = this.values.get(key);
		// A missing key reads as 0, so counters need no initial put.
		if (value == null) {
			return 0;
		}
		return (Integer) value;
	}

	public long getLong(String key) {
		Object value = this.values.get(key);
		if (value == null) {
			return 0L;
		}
		return (Long) value;
	}

	public void put(String key, Object value) {
		this.values.put(key, value);
	}
}
