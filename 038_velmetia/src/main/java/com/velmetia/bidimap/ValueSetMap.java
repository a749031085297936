package com.velmetia.bidimap;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A Map whose values are also available as a set.
 *
 * @param <K> - the key type
 * @param <V> - the value type
 */
public interface ValueSetMap<K, V> extends KeyedValues<K, V>, Map<K, V> {

	/**
	 * @return the values as a set
	 */
	Set<V> valueSet();
	
	/**
	 * values() returns the set view, so each value appears in it only once.
	 */
	@Override
	default Collection<V> values() {
		return valueSet();
	}


}
