/*
 * Presents a slice of a HookedList as a list of its own. Its index-based hooks are forwarded to
 * the parent with the slice's start offset added, so the parent sees positions in its own
 * numbering. Value-based remove hooks pass through unchanged, and clearing removes the slice's
 * elements one at a time through its iterator.
 */
package com.velmetia.collect;

import java.util.Iterator;
import java.util.List;

final class SubListView<E> extends HookedList<E> {
	private final HookedList<E> parentList;
	
	/**
	 * Parent index of the slice's first element, added to every index-based hook call.
	 */
	private final int from;
	
	SubListView(HookedList<E> parentList, List<E> list, int from) {
		super(list);
		
		this.parentList = parentList;
		this.from = from;
	}
	
	@Override
	protected void clearCollection(Object state) {
		Iterator<E> all = iterator();
		while (all.hasNext()) {
			all.next();
			all.remove();
		}
	}
	
	@Override
	protected void finishClear(Object state) {}
	
	@Override
	protected void afterAdd(int index, E value, Object state) {
		// With from 3, an element added at slice index 2 is reported to the parent at index 5.
		parentList.afterAdd(from + index, value, state);
	}
	
	@Override
	protected void afterRemove(int index, E value, Object state) {
		parentList.afterRemove(from + index, value, state);
	}
	
	@Override
	protected void afterSet(int index, E oldValue, E newValue, Object state) {
		parentList.afterSet(from + index, oldValue, newValue, state);
	}
	
	@Override
	protected Object prepareAdd(int index, E value) {
		return parentList.prepareAdd(from + index, value);
	}
	
	@Override
	protected Object prepareClear() {
		return null;
	}
	
	@Override
	protected Object prepareRemove(int index, E value) {
		return parentList.prepareRemove(from + index, value);
	}
	
	@Override
	protected Object prepareSet(int index, E value) {
		return parentList.prepareSet(from + index, value);
	}

	@Override
	protected void afterRemove(Object value, boolean success, Object state) {
		// Value-based removals carry no index, so nothing is offset.
		parentList.afterRemove(value, success, state);		
	}

	@Override
	protected Object prepareRemove(Object value) {
		return parentList.prepareRemove(value);
	}
}
