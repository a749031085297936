package com.velmetia.collect;

import java.util.Map;

/**
 * Wraps a map of type M so that its changes reach the given hooks.
 */
public interface MapDecorator<K, V, M extends Map<K, V>> {
    M decorate(M map, MapHooks<? super K, ? super V> hooks);
}
