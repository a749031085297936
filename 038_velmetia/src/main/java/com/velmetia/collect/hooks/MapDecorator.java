/*
 * Contract for wrapping a map with hooks, returning the same map type.
 */
package com.velmetia.collect.hooks;

import java.util.Map;

public interface MapDecorator<K, V, M extends Map<K, V>> {
	M decorate(M map, MapHooks<? super K, ? super V> hooks);
}
