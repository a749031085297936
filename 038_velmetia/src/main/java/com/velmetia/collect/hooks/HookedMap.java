/*
 * Wraps an initially empty Map so that put, remove and clear each run a capture hook, then the
 * change on the delegate, then a commit hook given the capture's result. Lookups, size, equals and
 * hashCode pass through to the delegate. The entry set view routes its own adds, removals and
 * clears back into the same hooks, so changes made through it are reported like direct calls.
 */
package com.velmetia.collect.hooks;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

public abstract class HookedMap<K, V> extends AbstractMap<K, V> {

	protected final Map<K, V> delegate;

	public HookedMap(Map<K, V> delegate) {
		if (delegate == null) {
			throw new NullPointerException();
		}
		// Only an empty delegate is accepted, so the hooks start from a map holding no entries; a
		// non-empty one fails before the field is set.
		if (! delegate.isEmpty()) {
			throw new IllegalArgumentException();
		}
		
		this.delegate = delegate;
	}
	
	@Override
    public void clear() {
        // The capture is taken while the entries are still present, and the same object goes to
        // both the clearing step and finishClear.
        Object capture = captureClear();
        clearEntries(capture);
        finishClear(capture);
    }

    protected void clearEntries(Object captureObj) {
    	delegate.clear();
	}

	protected abstract Object captureClear();
    
    protected abstract void finishClear(Object captureObj);

	@Override
	public boolean containsKey(Object key) {
		return delegate.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return delegate.containsValue(value);
	}

	@Override
	public Set<java.util.Map.Entry<K, V>> entrySet() {
		return new HookedEntrySet(delegate.entrySet());
	}

	@Override
	public boolean equals(Object o) {
		return delegate.equals(o);
	}

	@Override
	public V get(Object key) {
		return delegate.get(key);
	}

	@Override
	public int hashCode() {
		return delegate.hashCode();
	}

	@Override
	public boolean isEmpty() {
		return delegate.isEmpty();
	}

	@Override
	public V put(K key, V value) {
		Object commitObj = capturePutValue(key, value);
		// previous is null both when the key was absent and when it mapped to null, and commitPut
		// receives it as is.
		V previous = doPut(key, value, commitObj);
		commitPut(key, value, previous, commitObj);
		return previous;
	}

	protected V doPut(K key, V value, Object commitObj) {
		return delegate.put(key, value);
	}
	
	protected abstract void commitPut(K key, V value, V previous, Object commitObj);
	
	protected abstract Object capturePutValue(K key, V value);

	@Override
	public V remove(Object key) {
		Object captureObj = captureRemoveKey(key);
		V previous = doRemove(key, captureObj);
		commitRemove(key, previous, captureObj);
		return previous;
	}

	protected V doRemove(Object key, Object hookObj) {
		return delegate.remove(key);
	}

	protected abstract Object captureRemoveKey(Object key);

	protected abstract void commitRemove(Object key, V previous, Object hookObj);

	@Override
	public int size() {
		return delegate.size();
	}

	/**
	 * Adapts the generic element hooks of the decorator to map terms: entries added become puts,
	 * entries removed become key removals, and clear goes to the map's clear hooks.
	 */
	private class HookedEntrySet extends AbstractCollectionDecorator {

		public HookedEntrySet(Set<java.util.Map.Entry<K, V>> delegate) {
			super(delegate);
		}

		@Override
		protected void clearElements(Object captureObj) {
			HookedMap.this.clearEntries(captureObj);
		}

		protected Object snapshotEntry(Entry<K, V> serializable) {
			// The old value is read before the add happens, so commitPut later gets what the key
			// mapped to beforehand, packed with the capture result in a Pair.
			V previous = HookedMap.this.delegate.get(serializable.getKey());
			Object commitObj = HookedMap.this.capturePutValue(serializable.getKey(), serializable.getValue());
			return new Pair<V, Object>(previous, commitObj);
		}

		@SuppressWarnings("unchecked")
		protected void applyEntry(Entry<K, V> entry, boolean fromDecorator, Object applyObj) {
			Pair<V, Object> pair = (Pair<V, Object>) applyObj;
			HookedMap.this.commitPut(entry.getKey(), entry.getValue(), pair.first, pair.second);
		}

		@Override
		protected Object prepareClear() {
			return captureClear();
		}

		@Override
		protected void finishClear(Object hookObj) {
			HookedMap.this.finishClear(hookObj);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Object prepareRemove(Object serializable) {
			// An object that is not a Map.Entry names no key, so no capture is made and null is
			// passed on as the hook object.
			if (serializable instanceof Map.Entry) {
				return HookedMap.this.captureRemoveKey(((Map.Entry<K, V>) serializable).getKey());
			}
			return null;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void finishRemove(Object serializable, boolean fromDecorator, Object hookObj) {
			// When fromDecorator is true the element is taken as an Entry holding the removed
			// value; otherwise only an Entry's key is reported with null as the previous value,
			// and a non-entry produces no commit.
			if (fromDecorator) {
				Map.Entry<K, V> removed = (Map.Entry<K, V>)serializable;
				HookedMap.this.commitRemove(removed.getKey(), removed.getValue(), hookObj);
			}
			else {
				if (serializable instanceof Map.Entry) {
					HookedMap.this.commitRemove(((Entry<K, V>) serializable).getKey(), null, hookObj);
				}
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Object prepareAdd(Object entry) {
			return snapshotEntry((Map.Entry<K, V>) entry);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void finishAdd(Object entry, boolean fromDecorator, Object hookObj) {
			applyEntry((Map.Entry<K, V>) entry, fromDecorator, hookObj);
		}

	}
}
