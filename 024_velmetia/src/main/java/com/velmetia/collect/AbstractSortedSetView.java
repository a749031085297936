/*
 * Exposes a wrapped SortedSet through the set wrapper, reading its ordering and end elements
 * directly. Each subrange is returned as a RangedSortedSetView linked back to this view, so
 * additions and removals through a subrange still reach this view's hooks.
 */
package com.velmetia.collect;

import java.util.Comparator;
import java.util.SortedSet;

public abstract class AbstractSortedSetView<E> extends AbstractSet2<E> implements SortedSet<E> {
	public AbstractSortedSetView(SortedSet<E> set) {
		super(set);
	}
	
	public Comparator<? super E> comparator() {
		return ((SortedSet<E>) collection).comparator();
	}
	
	public E first() {
		return ((SortedSet<E>) collection).first();
	}
	
	public E last() {
		return ((SortedSet<E>) collection).last();
	}
	
	public SortedSet<E> headSet(final E toElement) {
		// A null lower bound leaves the head range open below; only toElement is checked.
		return new RangedSortedSetView<E>(this, ((SortedSet<E>) collection)
				.headSet(toElement), null, toElement);
	}
	
	@SuppressWarnings("unchecked")
	public SortedSet<E> subSet(E fromElement, final E toElement) {
		return new RangedSortedSetView<E>(this, ((SortedSet<E>) collection)
				.subSet(fromElement, toElement), fromElement, toElement);
	}
	
	public SortedSet<E> tailSet(final E fromElement) {
		return new RangedSortedSetView<E>(this, ((SortedSet<E>) collection)
				.tailSet(fromElement), fromElement, null);
	}
}
