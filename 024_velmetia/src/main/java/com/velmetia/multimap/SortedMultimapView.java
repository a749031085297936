package com.velmetia.multimap;

import com.velmetia.bidimap.SortedViewMap;

import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;

/**
 * A SortedMap whose key and entry sets are sorted sets. The *View methods return this same
 * interface, so range views can be chained. It is also a SortedViewMap, whose sorted methods
 * go to the ones here.
 */
public interface SortedMultimapView<K, V> extends SortedMap<K, V>, SortedViewMap<K, V> {

	SortedSet<K> keySet();

	SortedSet<Map.Entry<K, V>> entrySet();

	public SortedMultimapView<K, V> headView(K toKey);

	public SortedMultimapView<K, V> tailView(K fromKey);

	public SortedMultimapView<K, V> subView(K fromKey, K toKey);

	default SortedSet<K> sortedKeySet() {
		return keySet();
	}

	default SortedSet<Map.Entry<K, V>> sortedEntrySet() {
		return entrySet();
	}

	default SortedViewMap<K, V> headSortedMap(K toKey) {
		return headView(toKey);
	}

	default SortedViewMap<K, V> tailSortedMap(K fromKey) {
		return tailView(fromKey);
	}

	default SortedViewMap<K, V> subSortedMap(K fromKey, K toKey) {
		return subView(fromKey, toKey);
	}
}
