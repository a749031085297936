/*
 * A sorted multimap whose range methods return this same type, and whose key and entry sets are
 * sorted sets.
 */
package com.velmetia.multimap;

import java.util.Collection;
import java.util.Map;
import java.util.SortedSet;

public interface SortedListMultimap<K, V, C extends Collection<V>> extends Multimap<K, V, C>, SortedMultimapView<K, C> {

	public SortedListMultimap<K, V, C> headMultimap(K toKey);

	public SortedListMultimap<K, V, C> tailMultimap(K fromKey);

	public SortedListMultimap<K, V, C> subMultimap(K fromKey, K toKey);

	@Override
	public SortedSet<Map.Entry<K, C>> entrySet();

	@Override
	public SortedSet<K> keySet();

}
