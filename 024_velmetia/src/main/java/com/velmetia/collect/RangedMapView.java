/*
 * Represents one key range of an AbstractSortedMapView as its own sorted multimap over the
 * parent's ranged sub-multimap. Reads beyond the bounds are rejected. Every change notification
 * and state request is forwarded to the parent view, so the parent's observers see edits made
 * through the range. The list subclass forwards the index-based notifications in the same way.
 */
package com.velmetia.collect;

import com.velmetia.collect.MultimapObserver.ListMultimapObserver;
import com.velmetia.multimap.SortedListMultimap;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

class RangedMapView<K, V, C extends Collection<V>> extends AbstractSortedMapView<K, V, C> {
	/**
	 * Supplies the comparator and receives every forwarded hook; the ranged storage itself is
	 * handed to the superclass.
	 */
	final AbstractSortedMapView<K, V, C> parentMap;
	
	/**
	 * Bounds as checked here: null leaves that side open, and a key equal to a bound passes the
	 * check.
	 */
	final K lowerBound;
	
	final K upperBound;
	
	RangedMapView(AbstractSortedMapView<K, V, C> parentMap, SortedListMultimap<K, V, C> rangedMap,
			K lowerBound, K upperBound) {
		super(rangedMap, parentMap.observerFactory);
		
		this.parentMap = parentMap;
		this.lowerBound = lowerBound;
		this.upperBound = upperBound;
	}
	
	/**
	 * Orders keys by the parent's comparator, or by natural ordering when there is none. Identical
	 * references give 0 without calling compareTo, and a null first key is handled by negating the
	 * second key's compareTo(null). For Integer keys with no comparator, compare(10, 5) is
	 * 10.compareTo(5), which is positive.
	 */
	private int compare(K key1, K key2) {
		Comparator<? super K> comparator = parentMap.comparator();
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
	public C get(Object key) {
		C c = super.get(key);
		// The bounds are checked only when the ranged multimap found a collection for the key; a
		// null result is returned without a check. With lowerBound 10, a found key 5 gives
		// compare(10, 5) > 0 and throws.
		if (c != null)
			if ((lowerBound != null && compare(lowerBound, (K) key) > 0)
					|| (upperBound != null && compare((K) key, upperBound) > 0))
				throw new IllegalArgumentException("Out of range: " + key);
		return c;
	}
	
	@Override
	protected Object prepareClear() {
		// No state is needed, because clearMap empties the range entry by entry and afterClear
		// does nothing.
		return null;
	}
	
	@Override
	public Object prepareRemove(Object key) {
		// The removal state comes from the parent, like removeState and notifyRemove below, which
		// also forward there.
		return parentMap.prepareRemove(key);
	}
	
	@Override
	protected void clearMap(Object state) {
		// Removes each entry through this view's own entry-set iterator, which limits the clear to
		// the range and runs the per-entry removal path instead of clearing the shared storage in
		// one step.
		Iterator<Entry<K, C>> all = entrySet().iterator();
		while (all.hasNext()) {
			all.next();
			all.remove();
		}
	}
	
	@SuppressWarnings("unused")
	@Override
	protected void afterClear(Object state) {}
	
	@Override
	public void notifyAdd(K key, V value, boolean success, Object state) {
		// Forwarded unchanged so the parent's observers see additions made through this range.
		parentMap.notifyAdd(key, value, success, state);
	}
	
	@Override
	public void notifyRemove(Object key, Object oldValue, boolean success, Object state) {
		parentMap.notifyRemove(key, oldValue, success, state);
	}
	
	@Override
	public void notifyKeyClear(Object key, C collection, Object state) {
		parentMap.notifyKeyClear(key, collection, state);
	}
	
	@Override
	public Object addState(K key, V value) {
		return parentMap.addState(key, value);
	}
	
	@Override
	public Object removeState(Object key, Object oldValue) {
		return parentMap.removeState(key, oldValue);
	}

	static class RangedListMapView<K, V, C extends List<V>> extends RangedMapView<K, V, C>
			implements ListMultimapObserver<K, V, C> {
		/**
		 * The bound on W guarantees that the parent is also a ListMultimapObserver, which the
		 * casts in the forwarding methods below rely on.
		 */
		@SuppressWarnings("unchecked")
		public <W extends AbstractSortedMapView<K, V, C> &
				ListMultimapObserver<K, V, C>> RangedListMapView(W parentMap,
						SortedListMultimap<K, V, C> rangedMap, K lowerBound, K upperBound) {
			super(parentMap, rangedMap, lowerBound, upperBound);
		}
		
		@Override
		public void notifyListAdd(K key, int index, V value,
				Object state) {
			((ListMultimapObserver<K, V, C>) parentMap).notifyListAdd(key, index, value,
					state);
		}

		@Override
		public void notifyListSet(K key, int index, V value,
				Object state) {
			((ListMultimapObserver<K, V, C>) parentMap).notifyListSet(key, index, value,
					state);
		}
		
		@Override
		public void notifyListReplace(K key, int index, V oldValue,
				V newValue, Object state) {
			((ListMultimapObserver<K, V, C>) parentMap).notifyListReplace(key, index, oldValue,
					newValue, state);
		}
		
		@Override
		public Object addListState(K key, int index, V value) {
			return ((ListMultimapObserver<K, V, C>) parentMap).addListState(key, index, value);
		}
		
		@Override
		public Object setListState(K key, int index, V newValue) {
			return ((ListMultimapObserver<K, V, C>) parentMap).setListState(key, index, newValue);
		}
		
		@Override
		public Object removeListState(K key, int index, V oldValue) {
			return ((ListMultimapObserver<K, V, C>) parentMap).removeListState(key, index, oldValue);
		}
	}
}
