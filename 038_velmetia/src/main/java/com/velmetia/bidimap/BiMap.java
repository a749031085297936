package com.velmetia.bidimap;

import com.velmetia.collect.hooks.HookedMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps keys to values using a delegate Map, but maintains a reverse mapping so that
 * {@link #keyOf(Object)} will return the key of a value.
 * 
 * BiMap keeps a one-to-one relationship of keys to values: putting a value that
 * is already bound to another key removes that prior binding.
 */
public class BiMap<K,V> extends HookedMap<K, V> {
	
	/**
	 * The inverse mapping of {@link #delegate}.
	 */
	final Map<V, K> inverse;
	
	/**
	 * The reverse map is always a LinkedHashMap, whatever type delegate is.
	 */
	public BiMap(Map<K, V> delegate) {
		super(delegate);
		inverse = new LinkedHashMap<V, K>();
	}
	
	@Override
	public boolean containsValue(Object v) {
		// Answered from the reverse map with a hash lookup instead of scanning the delegate's
		// values.
		return inverse.containsKey(v);
	}

	/**
	 * Reverse lookup of a value to its key
	 * @param o - the value to lookup
	 * @return the storing key.
	 */
	public K keyOf(Object o) {
		return inverse.get(o);
	}

	/**
	 * Removes the mapping bound to the given value.
	 * @param o - the value to remove
	 * @return the key the value was bound to, or null if the value is not contained.
	 */
	public K removeByValue(Object o) {
		// containsKey tells a value bound to a null key apart from an absent value.
		if (inverse.containsKey(o)) {
			final K key = inverse.remove(o);
			delegate.remove(key);
			return key;
		}
		return null;
	}
	
	@Override
	protected void finishClear(Object state) {
		inverse.clear();
	}
	
	/**
	 * If v is already bound to another key, that binding is removed.
	 * Then the inverse binding of v to k is recorded.
	 * 
	 * @return whether k already had a value
	 */
	@Override
	protected Object capturePutValue(K k, V v) {
		final Object priorKey = inverse.get(v);
		// priorKey may be null when v is bound to a null key, hence the containsKey check. The old
		// binding is removed before inverse.put, so that removal cannot erase the new entry.
		if (priorKey != null || inverse.containsKey(v)) {
			remove(priorKey);
		}
		inverse.put(v, k);

		// The result is autoboxed through Boolean.valueOf, so the == Boolean.TRUE tests in the
		// commit hooks hold.
		return delegate.containsKey(k); // prior value for k exists
	}
	
	/**
	 * Remove the inverse mapping for the prior value of the key
	 * if the key was rebound to a different value.
	 */
	@Override
	protected void commitPut(K k, V v, V prior, Object result) {
		// If prior equals v, inverse[v] was just set to k and must stay.
		if (result == Boolean.TRUE &&
			prior != v && // must not be same reference value
			(prior == null || !prior.equals(v))) inverse.remove(prior);
			
	}

	@Override
	protected Object captureRemoveKey(Object k) {
		return delegate.containsKey(k);
	}

	@Override
	protected void commitRemove(Object key, V prev, Object priorKeyBinding) {
		if (priorKeyBinding == Boolean.TRUE) inverse.remove(prev);
	}

	@Override
	protected Object captureClear() {
		// Clear needs no captured state; finishClear empties the reverse map.
		return null;
	}

}
