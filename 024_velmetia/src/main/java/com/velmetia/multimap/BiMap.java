package com.velmetia.multimap;

import java.util.LinkedHashMap;
import java.util.Map;

import com.velmetia.collect.HookedMap;

/**
 * A BiMap takes an existing map and adds bidirectional lookup. Consistency guarantees are up to the underlying collection.
 * 
 * @see java.util.Map
 * 
 * @param <K> Key (one index)
 * @param <V> Value (other index)
 */
public class BiMap<K, V> extends HookedMap<K, V> {
	/**
	 * Reverse index from value to key, kept in step by the put, remove and clear hooks.
	 */
	final Map<V, K> values = new LinkedHashMap();

	/**
	 * Takes underlying map and provides lookup of keys by value
	 * 
	 * @param map
	 */
	public BiMap(Map<K, V> map) {
		super(map);
	}

	public boolean containsValue(Object o) {
		return values.containsKey(o);
	}
	
	public K getKey(Object value) {
		return values.get(value);
	}
	
	/**
	 * Removes both directions. Returns null when the value is absent, and also when it was mapped
	 * from a null key.
	 */
	public K removeValue(Object value) {
		if (values.containsKey(value)) { 
			K key = values.remove(value);
			map.remove(key);
			return key;
		}
		return null;
	}
	
	protected void afterClear(Object state) {
		values.clear();
	}

	@Override
	protected Object preparePut(K key, V value) {
		// remove the key previously mapped to this value
		K origKey = values.get(value);
		// The containsKey check also catches a value whose key is null.
		if (origKey!=null || values.containsKey(value)) {
			// Removing the previous key keeps each value reachable from only one key.
			remove(origKey);
		}
		
		// update values
		values.put(value, key);
		
		// whether the key was already present
		return map.containsKey(key);
		
	}

	@Override
	protected void afterPut(K key, V value, V oldValue, Object returnValue) {
		// containsKey's boolean is autoboxed to the shared Boolean.TRUE, so the identity check is
		// sufficient. The old value leaves the reverse index only when a different value replaces
		// it.
		if (returnValue==Boolean.TRUE) {
			if (oldValue!=value && (oldValue==null || !oldValue.equals(value))){ 
				values.remove(oldValue);
			}
		}
	}

	@Override
	protected Object prepareRemove(Object key) {
		return map.containsKey(key);
	}

	@Override
	protected void afterRemove(Object key, V value, Object originallyContainedKey) {
		if (originallyContainedKey==Boolean.TRUE) {
			values.remove(value);
		}
	}

	@Override
	protected Object prepareClear() {
		return null;
	}
}
