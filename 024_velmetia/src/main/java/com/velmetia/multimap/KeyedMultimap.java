package com.velmetia.multimap;

import java.util.Collection;
import java.util.Set;

/**
 * A KeyedMultimap is a Multimap whose keys are derived from its values. It supports both key based access + value access.
 * 
 * @param <K> selection/key type*
 * @param <V> value type
 * @param <C> value type's collection (C contains V)
 */
public interface KeyedMultimap<K, V, C extends Collection<V>> extends KeyedIterable<K, V>, Multimap<K, V, C>  {

	/**
	 * Returns one collection per key, as a Set.
	 */
	public Set<C> values();
}
