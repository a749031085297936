/*
 * Range view over a sorted set decorator whose backing set is the underlying set's own head, sub
 * or tail view. Add and remove hooks are forwarded to the parent decorator, so the parent sees
 * changes made through the view. An add outside the bounds fails before any hook runs, and clear
 * removes elements one at a time through the iterator.
 */
package com.velmetia.collect.hooks;

import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;

final class RangedSortedSet<E> extends AbstractSortedSetDecorator<E> {

	private final AbstractSortedSetDecorator<E> parent;
	private final E fromElement;
	private final E toElement;
	
	RangedSortedSet(AbstractSortedSetDecorator<E> parent, SortedSet<E> delegate, E fromElement, E toElement){
		super(delegate);
		this.parent = parent;
		this.fromElement = fromElement;
		this.toElement = toElement;
	}

	@Override
	public boolean add(E e) {
		// A null bound leaves that side open, and a value equal to a bound passes this check; with
		// fromElement 10, adding 5 gives compare(10, 5) > 0 and throws IllegalArgumentException.
		if(fromElement != null && compare(fromElement, e) > 0 || toElement != null && compare(e, toElement) > 0) {
			throw new IllegalArgumentException("Out of range: " + e);
		}
		return super.add(e);
	}

	/**
	 * Uses the parent's comparator, or natural ordering when the parent has none; identical
	 * references, two nulls included, compare as 0.
	 */
	private int compare(E k1, E k2) {
		Comparator<? super E> comparator = parent.comparator();
		if(comparator == null)
		{
			return k1 == k2 ? 0 : k1 == null ?
					-((Comparable)k2).compareTo(null) :
					((Comparable)k1).compareTo(k2);
		}
		return comparator.compare(k1,k2);
	}

	@Override
	public void clear() {
		// Each remove goes through the hooked iterator, whose hooks forward to the parent, rather
		// than through one bulk clear of the backing view; the clear hooks are not used.
		for(Iterator<E> it = iterator(); it.hasNext();){
			it.next();
			it.remove();
		}
	}

	@Override
	protected void finishAdd(E element, boolean success, Object beforeAdd) {
		parent.finishAdd(element, success, beforeAdd);
	}

	@Override
	protected void finishClear(Object clearState) {
		//views do this
	}

	@Override
	protected void finishRemove(Object element, boolean success, Object preRemoveState) {
		parent.finishRemove(element, success, preRemoveState);
	}

	@Override
	protected Object prepareAdd(E element) {
		return parent.prepareAdd(element);
	}

	@Override
	protected Object prepareClear() {
		// No clear-wide state is needed because clear is overridden and never calls prepareClear
		// or finishClear.
		return null;
	}

	@Override
	protected Object prepareRemove(Object element) {
		return parent.prepareRemove(element);
	}
}
