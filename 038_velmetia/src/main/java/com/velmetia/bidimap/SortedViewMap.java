/*
 * Extends SortedMap with sorted key and entry set views and with range methods that again return
 * SortedViewMap. The plain keySet, entrySet, subMap, headMap and tailMap default to these, so both
 * spellings return the same views.
 */
package com.velmetia.bidimap;

import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;

public interface SortedViewMap<K,V> extends SortedMap<K,V> {
	
	// View. Semantics consistent with SortedMap
	SortedSet<K> sortedKeySet();
	SortedSet<Map.Entry<K,V>> sortedEntrySet();

	SortedViewMap<K,V> headSortedMap(K toKey);
	SortedViewMap<K,V> tailSortedMap(K fromKey);
	SortedViewMap<K,V> subSortedMap(K fromKey, K toKey);
	
	default SortedMap<K,V> subMap(K fromKey, K toKey) { return subSortedMap(fromKey, toKey); }
	default Set<K> keySet() { return sortedKeySet(); }
	default Set<Map.Entry<K,V>> entrySet() { return sortedEntrySet(); }
	default SortedMap<K,V> headMap(K toKey) { return headSortedMap(toKey); }
	default SortedMap<K,V> tailMap(K fromKey) { return tailSortedMap(fromKey); }	
}
