/*
 * A sorted bidi map whose default methods send the SortedMap range methods to the bidi-specific
 * ones, so subMap, headMap and tailMap return SortedBidiMap instances, and values and valueSet
 * return sortedValues.
 */
package com.velmetia.bidimap;

import java.util.Collection;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;

public interface SortedBidiMap<K,V> extends ValueSetMap<K, V>, SortedViewMap<K, V>  {
	
	public SortedBidiMap<K,V> subBidiMap(K fromKey, K toKey);
	
	public SortedBidiMap<K,V> headBidiMap(K toKey);
	
	public SortedBidiMap<K,V> tailBidiMap(K fromKey);
	
	/**
	 * The key-ordered value view that the values and valueSet defaults return.
	 */
	SortedSet<V> sortedValues();

	@Override
	default SortedMap<K, V> subMap(Object fromKey, Object toKey) {
		// The cast to K is unchecked after erasure, so a bound of the wrong type fails only when
		// the backing map uses it.
		return subBidiMap((K)fromKey, (K)toKey);
	}

	@Override
	default SortedViewMap<K, V> subSortedMap(Object fromKey, Object toKey) {
		return subBidiMap((K)fromKey, (K)toKey);
	}

	@Override
	default SortedMap<K, V> headMap(Object toKey) {
		return headBidiMap((K)toKey);
	}

	@Override
	default SortedViewMap<K, V> headSortedMap(Object toKey) {
		return headBidiMap((K)toKey);
	}

	@Override
	default Collection<V> values() {
		return sortedValues();
	}

	@Override
	default Set<V> valueSet() {
		return sortedValues();
	}

	@Override
	default SortedMap<K, V> tailMap(Object fromKey) {
		return tailBidiMap((K)fromKey);
	}

	@Override
	default SortedViewMap<K, V> tailSortedMap(Object fromKey) {
		return tailBidiMap((K)fromKey);
	}

}
