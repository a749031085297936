package com.velmetia.multimap;

import java.util.SortedSet;

/**
 * Defines a Sorted Map
 *
 * @param <K> selection style (such as Id. This is in the collection)
 * @param <V> Representation of the object this collection's implementation contains
 * 
 * @see Comparable
 */
public interface SortedBiMap<K,V> extends KeyedMap<K, V>, SortedMultimapView<K,V> {
	/**
	 * Range views are typed as SortedBiMap, so they can be narrowed again.
	 */
	public SortedBiMap<K,V> subView(K fromKey, K toKey);
	public SortedBiMap<K,V> tailView(K k);
	public SortedBiMap<K,V> headView(K k);

	/**
	 * Values come back as a SortedSet instead of a plain Set.
	 */
	@Override
	public SortedSet<V> values();
}
