/*
 * Key-range view of a sorted map decorator whose delegate is the underlying map's head, sub or
 * tail map. put and insertValue reject keys outside the bounds before anything is inserted. The
 * set and remove hooks go to the parent, so the parent sees changes made through the view. clear
 * walks the sorted entry set and removes entries one at a time.
 */
package com.velmetia.collect.hooks;

import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedMap;

final class RangedSortedMap<K,V> extends AbstractSortedMapDecorator<K, V> {

	private final AbstractSortedMapDecorator<K,V> parent;
	private final K fromKey;
	private final K toKey;
	
	RangedSortedMap(AbstractSortedMapDecorator<K,V> parent, SortedMap<K,V> delegate, K fromKey, K toKey){
		super(delegate);
		this.parent = parent;
		this.fromKey = fromKey;
		this.toKey = toKey;
	}

	@Override
	public V put(K key, V value) {
		// A null bound leaves that side open, and a key equal to a bound passes this check; with
		// fromKey 10, key 7 gives compare(10, 7) > 0 and throws IllegalArgumentException.
		if(fromKey != null && compare(fromKey, key) > 0 || toKey != null && compare(key, toKey) > 0) {
			throw new IllegalArgumentException("Out of range: " + key);
		}
		return super.put(key,value);
	}

	private int compare(K k1, K k2) {
		// Uses the parent's comparator, or natural ordering without one; identical references, two
		// nulls included, compare as 0.
		Comparator<? super K> comparator = parent.comparator();
		if(comparator == null)
		{
			return k1 == k2 ? 0 : k1 == null ?
					-((Comparable)k2).compareTo(null) :
					((Comparable)k1).compareTo(k2);
		}
		return comparator.compare(k1,k2);
	}

	@Override
	protected void clearElements(Object state) {
		// One iterator remove per entry, rather than clearing the backing sub-map in one call.
		for(Iterator it = sortedEntrySet().iterator(); it.hasNext();){
			it.next();
			it.remove();
		}
	}

	@Override
	protected Object insertValue(K key, V value) {
		// Same bound check as put, applied where the parent is asked to insert, so a key outside
		// the range never reaches the parent.
		if(fromKey != null && compare(fromKey, key) > 0 || toKey != null && compare(key, toKey) > 0) {
			throw new IllegalArgumentException("Out of range: " + key);
		}
		return parent.insertValue(key, value);
	}

	@Override
	protected void afterSet(K key, V value, V oldValue, Object prepare) {
		parent.afterSet(key, value, oldValue, prepare);
	}

	@Override
	protected Object prepareRemove(Object key) {
		return parent.prepareRemove(key);
	}

	@Override
	protected void afterRemove(Object key, V oldValue, Object prepare) {
		parent.afterRemove(key, oldValue, prepare);
	}

	@Override
	protected Object prepareClear() {
		// No clear-wide state is needed because clearElements removes each entry itself and
		// finishClear ignores this value.
		return null;
	}

	@Override
	protected void finishClear(Object clearState) {
		//done in the view
	}
}
