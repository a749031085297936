/*
 * Declares capture methods returning an Object and matching restore or apply methods that take
 * such an Object as hookObj, for whole-map, put and remove changes.
 */
package com.velmetia.collect.hooks;

import java.util.Map;

public interface MapHooks<K, V> {

	Object captureAll(Map<? extends K, ? extends V> map);
	
	void restoreAll(Map<? extends K, ? extends V> map, Object hookObj);
	
	Object capturePut(Map<? extends K, ? extends V> map, K key, V value);
	
	void applyPut(Map<? extends K, ? extends V> map, K key, V value, V previous, Object hookObj);
	
	Object captureRemove(Map<? extends K, ? extends V> map, Object key);
	
	void applyRemove(Map<? extends K, ? extends V> map, Object key, V previous, Object hookObj);
}
