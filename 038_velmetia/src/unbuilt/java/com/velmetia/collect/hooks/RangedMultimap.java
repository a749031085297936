/*
 * Key-range view of a sorted multimap; its delegate is the underlying multimap's own range view.
 * Each insert, remove and collection-removal hook is forwarded to the parent, so the parent's
 * bookkeeping runs for changes made through the view. getValues checks keys against the bounds,
 * and clearing walks the sorted entry set and removes one entry at a time. A nested list variant
 * also forwards the indexed list hooks.
 */
package com.velmetia.collect.hooks;

import com.velmetia.bidimap.SortedMultimap;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("unchecked")
class RangedMultimap<K,V,C extends Collection<V>> extends AbstractSortedMultimap<K, V, C> {

	/**
	 * Receives every forwarded hook and supplies the comparator for the bound checks.
	 */
	final AbstractSortedMultimap<K,V,C> parent;
	final K fromKey;
	final K toKey;

	RangedMultimap(AbstractSortedMultimap<K,V,C> parent, SortedMultimap<K,V,C> delegate, K fromKey, K toKey){
		// The view takes the parent's collection type, so it is built with the same collection
		// setting as the parent.
		super(delegate,parent.collectionType);
		this.parent = parent;
		this.fromKey = fromKey;
		this.toKey = toKey;
	}

	/**
	 * Uses the parent's comparator, or natural ordering if the parent has none; identical
	 * references, two nulls included, give 0.
	 */
	private int compare(K k1, K k2) {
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
	public C getValues(Object key) {
		C values = super.getValues(key);
		// The bound check runs only when values were found, so an out-of-range key with no values
		// returns null. With bounds 10 and 20, key 25 with values gives compare(25, 20) > 0 and
		// throws, while key 20 passes.
		if(values != null && (fromKey != null && compare(fromKey, (K)key) > 0 || toKey != null && compare((K)key, toKey) > 0)) {
			throw new IllegalArgumentException("Out of range: " + key);
		}
		return values;
	}
	
	@Override
	protected void clearElements(Object state) {
		// Each entry is removed through the sorted entry set's iterator rather than by clearing
		// the backing range in one call; prepareClear and finishClear do nothing here.
		for(Iterator<Entry<K, C>> it = sortedEntrySet().iterator(); it.hasNext();){
			it.next();
			it.remove();
		}
	}

	@Override
	public void addEntry(K key, V value, boolean success, Object addState) {
		// No bound check is made here; this and the hooks below pass their arguments to the parent
		// unchanged.
		parent.addEntry(key, value, success, addState);
	}

	@Override
	public void removeEntry(Object key, Object value, boolean success, Object removeState) {
		parent.removeEntry(key, value, success, removeState);
	}

	@Override
	public Object insertValue(K key, V value) {
		return parent.insertValue(key, value);
	}

	@Override
	public Object removeValue(Object key, Object value) {
		return parent.removeValue(key, value);
	}

	@Override
	protected void finishClear(Object clearState) {
		//done in the views
	}

	@Override
	public Object prepareRemove(Object key) {
		return parent.prepareRemove(key);
	}

	@Override
	public void finishRemoveCollection(Object key, C collection, Object removeState) {
		parent.finishRemoveCollection(key, collection, removeState);
	}

	@Override
	protected Object prepareClear() {
		return null;
	}
	
	/**
	 * List variant whose parent must be both a sorted multimap and a list listener, which the
	 * constructor's bound W enforces. Each indexed hook casts the parent back to the listener type
	 * and forwards its arguments unchanged.
	 */
	static class RangedListMultimap<K, V, C extends List<V>> extends RangedMultimap<K, V, C> implements AbstractListMultimap.MultimapListener<K, V, C> {

		public <W extends AbstractSortedMultimap<K, V, C> & AbstractListMultimap.MultimapListener<K, V, C>> RangedListMultimap(W parent, SortedMultimap<K, V, C> delegate, K fromKey, K toKey) {
			super(parent, delegate, fromKey, toKey);
		}

		@Override
		public void afterAdd(K key, int index, V element, Object beforeInsert) {
			((AbstractListMultimap.MultimapListener)parent).afterAdd(key, index, element, beforeInsert);
		}

		@Override
		public void afterRemove(K key, int index, V oldElement, Object beforeRemove) {
			((AbstractListMultimap.MultimapListener)parent).afterRemove(key, index, oldElement, beforeRemove);
		}

		@Override
		public void afterSet(K key, int index, V oldElement, V newElement, Object beforeReplace) {
			((AbstractListMultimap.MultimapListener)parent).afterSet(key, index, oldElement, newElement, beforeReplace);
		}

		@Override
		public Object beforeAdd(K key, int index, V element) {
			return (((AbstractListMultimap.MultimapListener)parent).beforeAdd(key,index,element));
		}

		@Override
		public Object beforeRemove(K key, int index, V oldElement) {
			return (((AbstractListMultimap.MultimapListener)parent).beforeRemove(key, index, oldElement));
		}

		@Override
		public Object beforeSet(K key, int index, V newElement) {
			return (((AbstractListMultimap.MultimapListener)parent).beforeSet(key, index, newElement));
		}
	}
}
