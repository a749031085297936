package com.velmetia.bidimap;

import java.util.Collection;
import java.util.Map;

/**
 * A map that associates each key with a collection of values.
 * 
 * @param <K> key type
 * @param <V> value type
 * @param <C> collection type holding the values of one key
 */
public interface MultiValueMap<K,V, C extends Collection<V>> extends Map<K,C>  {
	/**
	 * Returns the values of all collections of this map.
	 * 
	 * @return the values of all collections of this map
	 */
	public Collection<V> allValues();
		
	/**
	 * These entries hold single values of type V. entrySet entries hold whole collections of type
	 * C.
	 */
	public Collection<Entry<K,V>> allEntries();
	
}
