/*
 * Sub-list view of a hooked list; its backing list is a sub-list of the parent's backing list.
 * Each indexed hook is forwarded to the parent with offset added, so the parent reports positions
 * in the full list. The unindexed remove hooks are forwarded unchanged. Clearing walks this list's
 * iterator and removes elements one at a time instead of clearing the backing list in one call,
 * and the clear hooks do nothing.
 */
package com.velmetia.collect.hooks;

import java.util.Iterator;
import java.util.List;

//share the structure of it's parent
final class SortedSubListDecorator<E> extends HookedList<E> {

	private final HookedList<E> parent;
	/**
	 * Parent index of this view's index 0; for a view that starts at parent index 4, view index 2
	 * is reported to the parent as 6.
	 */
	private final int offset;
	
	SortedSubListDecorator(HookedList<E> parent, List<E> delegate, int offset) {
		super(delegate);
		this.parent = parent;
		this.offset = offset;
	}

	@Override
	protected void clearElements(Object state) {
		// One iterator remove per element, so each removal is handled one at a time rather than in
		// one clear of the backing sub-list.
		for(Iterator it = iterator();it.hasNext();){
			it.next();
			it.remove();
		}
	}

	@Override
	protected void commitAdd(int index, E element, Object beforeInsert) {
		parent.commitAdd(offset+index, element, beforeInsert);
	}

	@Override
	protected void commitRemove(int index, E oldElement, Object beforeRemove) {
		parent.commitRemove(offset+index, oldElement, beforeRemove);
	}

	@Override
	protected void commitSet(int index, E oldElement, E newElement, Object beforeReplace) {
		parent.commitSet(offset+index,oldElement,newElement,beforeReplace);
	}

	@Override
	protected Object prepareAdd(int index, E element) {
		return parent.prepareAdd(offset+index,element);
	}

	@Override
	protected Object prepareRemove(int index, E element) {
		return parent.prepareRemove(offset + index, element);
	}

	@Override
	protected Object prepareSet(int index, E newElement) {
		return parent.prepareSet(offset + index, newElement);
	}

	@Override
	protected void finishClear(Object beforeClear) {
		//done elsewhere
	}
	
	@Override
	protected Object prepareClear() {
		// Returns null, since clearElements handles each element itself and finishClear ignores
		// this state.
		return null;
	}

	@Override
	protected void finishRemove(Object element, boolean b, Object beforeRemove) {
		parent.finishRemove(element, b, beforeRemove);
	}

	@Override
	protected Object prepareRemove(Object element) {
		return parent.prepareRemove(element);
	}
}
