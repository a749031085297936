/*
 * Holds named measurements in a string-keyed map, with key constants for timing and parser cache
 * counters. Values are stored as plain objects and read back either raw or as int or long.
 */
package com.velmetia.codegen.frontend.matching;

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
	
	private final Map<String, Object> data;
	
	public Statistics( ) {
		data = new HashMap<String, Object>( );
	}
	
	public Object get( final String key ) {
		return data.get( key );
	}
	
	/**
	 * Returns 0 for an absent key. A value stored as anything but an Integer, such as a Long,
	 * fails the cast with a ClassCastException.
	 */
	public int getInt( final String key ) {
		Object obj = data.get( key );
		if( obj == null ) return 0;

		return ((Integer)obj).intValue();
	}
	
	/**
	 * Also returns 0 when the key is absent. The stored value must be a Long, so an Integer put
	 * under the key fails the cast, and writers and readers must agree on the type.
	 */
	public long getLong( final String key ) {
		Object obj = data.get( key );
		if( obj == null ) return 0;

		return ((Long)obj).longValue();
	}
	
	/**
	 * Replaces any earlier value for the key, so counters are overwritten, not summed.
	 */
	public void put( final String key, final Object value ) {
		data.put( key, value );
	}
}
