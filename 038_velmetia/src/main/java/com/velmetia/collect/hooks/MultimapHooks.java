/*
 * Extends the map hooks, whose values are whole collections C, with capture and commit pairs for
 * single values inside a key's collection; each capture returns an Object and the matching commit
 * takes an Object hookObj. The commit methods also take a boolean flag alongside the key and
 * value.
 */
package com.velmetia.collect.hooks;

import com.velmetia.bidimap.MultiValueMap;
import java.util.Collection;
import java.util.List;

public interface MultimapHooks<K, V, C extends Collection<? extends V>> 
extends MapHooks<K, C> {

	Object capturePut(MultiValueMap<? extends K, ? extends V, ? extends C> multimap, K key, V value);
	void commitPut(MultiValueMap<? extends K, ? extends V, ? extends C> multimap, K key, V value, boolean isNewEntry, Object hookObj);
	Object captureRemove(MultiValueMap<? extends K, ? extends V, ? extends C> multimap, Object key, Object value);
	void commitRemove(MultiValueMap<? extends K, ? extends V, ? extends C> multimap, Object key, Object value, boolean isRemovedEntry, Object hookObj);
	
	/**
	 * Positional counterparts for List-valued multimaps: each takes a key and an index within that
	 * key's list, with capture and commit pairs for insert, removal and replacement.
	 */
	interface ListMultimapHooks<K, V, C extends List<? extends V>>
	extends MultimapHooks<K, V, C> {
		void commitPutAt(MultiValueMap<? extends K, ? extends V, ? extends C> multimap, K key, int index, V element, Object hookObj);
		
		void commitRemoveAt(MultiValueMap<? extends K, ? extends V, ? extends C> multimap, K key, int index, V previous, Object hookObj);
		
		void commitSetAt(MultiValueMap<? extends K, ? extends V, ? extends C> multimap, K key, int index, V previous, V value, Object hookObj);
		
		Object capturePutAt(MultiValueMap<? extends K, ? extends V, ? extends C> multimap, K key, int index, V element);
		
		Object captureRemoveAt(MultiValueMap<? extends K, ? extends V, ? extends C> multimap, K key, int index, V previous);
		
		Object captureSetAt(MultiValueMap multimap, K key, int index, V element);
	}
}
