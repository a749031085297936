/*
 * Limits a SortedMapDecorator to a key range. Puts outside the bounds are rejected, and the put
 * and remove hooks forward to the backing decorator, so its bookkeeping covers changes made
 * through the range. Clearing removes entries one at a time through this view's entry-set
 * iterator.
 */
package com.velmetia.collect;

import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedMap;

final class RangedSortedMapView<K, V> extends SortedMapDecorator<K, V> {
	private final SortedMapDecorator<K, V> backingMap;
	
	private final K lowerBound;
	
	private final K upperBound;
	
	RangedSortedMapView(SortedMapDecorator<K, V> backingMap, SortedMap<K, V> rangedMap, K lowerBound,
			K upperBound) {
		super(rangedMap);
		
		this.backingMap = backingMap;
		this.lowerBound = lowerBound;
		this.upperBound = upperBound;
	}
	
	@Override
	public V put(K key, V value) {
		// Null leaves a side open and a key equal to a bound is accepted. With upperBound 20,
		// put(25, v) gives compare(25, 20) > 0 and throws before the map is touched.
		if ((lowerBound != null && compare(lowerBound, key) > 0)
				|| (upperBound != null && compare(key, upperBound) > 0))
			throw new IllegalArgumentException("Out of range: " + key);
		
		return super.put(key, value);
	}
	
	private int compare(K key1, K key2) {
		// Uses the backing decorator's ordering, so range checks sort keys the same way it does;
		// the null-comparator path falls back to natural ordering.
		Comparator<? super K> comparator = backingMap.comparator();
		if (comparator == null) {
			if (key1 == key2)
				return 0;
			// No comparator: fall back to the natural ordering of the keys
			return key1 == null ? -(((Comparable<K>) key2).compareTo(null))
					: ((Comparable<K>) key1).compareTo(key2);
		}
		return comparator.compare(key1, key2);
	}
	
	@Override
	protected Object prepareClear() {
		return null;
	}
	
	@Override
	protected void clearMap(Object state) {
		Iterator<Entry<K, V>> all = entrySet().iterator();
		while (all.hasNext()) {
			all.next();
			all.remove();
		}
	}
	
	@Override
	protected void afterClear(Object state) {}
	
	@Override
	protected Object preparePut(K key, V value) {
		// The range is checked again here, before the backing decorator prepares the put and
		// returns the state that afterPut later forwards back to it.
		if ((lowerBound != null && compare(lowerBound, key) > 0)
				|| (upperBound != null && compare(key, upperBound) > 0))
			throw new IllegalArgumentException("Out of range: " + key);

		return backingMap.preparePut(key, value);
	}
	
	@Override
	protected void afterPut(K key, V oldValue, V newValue, Object state) {
		backingMap.afterPut(key, oldValue, newValue, state);
	}
	
	@Override
	protected Object prepareRemove(Object key) {
		return backingMap.prepareRemove(key);
	}

	@Override
	protected void afterRemove(Object key, V value, Object state) {
		backingMap.afterRemove(key, value, state);
	}
}
