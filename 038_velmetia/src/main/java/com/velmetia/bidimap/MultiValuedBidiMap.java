package com.velmetia.bidimap;

import java.util.Collection;
import java.util.Set;

/**
 * A map whose keys are each associated with a collection of values.
 *
 * @param <K> key type
 * @param <V> value type
 * @param <C> collection type holding the values of one key
 */
public interface MultiValuedBidiMap<K,V,C extends Collection<V>> extends KeyedValues<K,V>, MultiValueMap<K,V,C> {
	
	/**
	 * Returns a set view of this map’s value collections.
	 * 
	 * @return a set of the collections contained in this map
	 */
	Set<C> valueSets();
	
	/**
	 * Returns the value collections of this map, as given by {@link #valueSets()}.
	 * 
	 * @return the collections contained in this map
	 */
	@Override
	default Collection<C> values() {
		// values() and valueSets() return the same view of the per-key collections.
		return valueSets();
	}

}
