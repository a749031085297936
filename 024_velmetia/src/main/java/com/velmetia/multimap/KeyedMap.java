package com.velmetia.multimap;

import java.util.Map;
import java.util.Set;

/**
 * A KeyedMap is a Map whose keys are derived from its values. It supports both key based access + value access.
 *
 * @param <K> selection/key* 
 * @param <V> value (wrapper)
 */
public interface KeyedMap<K, V> extends KeyedIterable<K, V>, Map<K, V>  {

	/**
	 * Narrowed to Set because each value's key is derived from it, so a value appears only once.
	 */
	public Set<V> values();
}
