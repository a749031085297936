/*
 * Restricts an AbstractSortedSetView to a range of elements. Additions outside the bounds are
 * rejected, and the add and remove hooks forward to the parent view together with the parent's own
 * state. Clearing removes elements one at a time through this view's iterator instead of clearing
 * the ranged set directly.
 */
package com.velmetia.collect;

import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;

final class RangedSortedSetView<E> extends AbstractSortedSetView<E> {
	private final AbstractSortedSetView<E> parentSet;
	
	private final E lowerBound;
	
	private final E upperBound;
	
	RangedSortedSetView(AbstractSortedSetView<E> parentSet, SortedSet<E> rangedSet, E lowerBound,
			E upperBound) {
		super(rangedSet);
		
		this.parentSet = parentSet;
		this.lowerBound = lowerBound;
		this.upperBound = upperBound;
	}
	
	@Override
	public boolean add(E e) {
		// With lowerBound "b" and natural ordering, add("a") gives "b".compareTo("a") > 0 and
		// throws; elements equal to a bound are accepted.
		if ((lowerBound != null && compare(lowerBound, e) > 0)
				|| (upperBound != null && compare(e, upperBound) > 0))
			throw new IllegalArgumentException("Out of range: " + e);
		
		return super.add(e);
	}
	
	@SuppressWarnings("unchecked")
	private int compare(E element1, E element2) {
		Comparator<? super E> comparator = parentSet.comparator();
		if (comparator == null) {
			if (element1 == element2)
				return 0;
			// No comparator: fall back to the natural ordering of the elements
			return element1 == null ? -((Comparable<E>) element2).compareTo(null)
					: ((Comparable<E>) element1).compareTo(element2);
		}
		return comparator.compare(element1, element2);
	}
	
	@Override
	public void clear() {
		// Overrides clear as a whole, so prepareClear and finishClear, which return null and do
		// nothing, are not reached from here.
		Iterator<E> all = iterator();
		while (all.hasNext()) {
			all.next();
			all.remove();
		}
	}

	@Override
	protected Object prepareRemove(Object element) {
		return parentSet.prepareRemove(element);
	}

	@SuppressWarnings("unused")
	@Override
	protected void finishClear(Object state) {}

	@Override
	protected void afterRemove(Object element, boolean success, Object state) {
		parentSet.afterRemove(element, success, state);
	}

	@Override
	protected Object prepareClear() {
		return null;
	}

	@Override
	protected Object prepareAdd(E element) {
		// The parent prepares the addition and gets its own state back in afterAdd.
		return parentSet.prepareAdd(element);
	}

	@Override
	protected void afterAdd(E element, boolean success, Object state) {
		parentSet.afterAdd(element, success, state);
	}
}
