package com.velmetia.multimap;

import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;

/**
 * A SortedMap whose key and entry sets are sorted sets. The *View methods return this same
 * interface, so range views can be chained.
 */
public interface SortedMultimapView<K, V> extends SortedMap<K, V> {

	SortedSet<K> keySet();

	SortedSet<Map.Entry<K, V>> entrySet();

	public SortedMultimapView<K, V> headView(K toKey);

	public SortedMultimapView<K, V> tailView(K fromKey);

	public SortedMultimapView<K, V> subView(K fromKey, K toKey);

}
