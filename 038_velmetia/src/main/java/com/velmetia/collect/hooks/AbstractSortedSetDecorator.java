/*
 * Adds the SortedSet operations to a collection decorator by casting the delegate to SortedSet.
 * comparator, first and last read straight through. Each range view wraps the backing set's
 * matching view in a RangedSortedSet that keeps this decorator as parent and receives the bounds,
 * with null standing for an open side.
 */
package com.velmetia.collect.hooks;

import java.util.Comparator;
import java.util.SortedSet;

public abstract class AbstractSortedSetDecorator<E> extends AbstractCollectionDecorator<E> implements SortedSet<E> {

	public AbstractSortedSetDecorator(SortedSet<E> delegate){
		super(delegate);
	}

	@Override
	public Comparator<? super E> comparator() {
		return ((SortedSet)delegate).comparator();
	}

	@Override
	public E first() {
		return (E)((SortedSet)delegate).first();
	}

	@Override
	public E last() {
		return (E)((SortedSet)delegate).last();
	}

	@Override
	public SortedSet<E> headSet(E toElement) {
		return new RangedSortedSet(this,((SortedSet)delegate).headSet(toElement), null, toElement);
	}

	@Override
	public SortedSet<E> subSet(E fromElement, E toElement) {
		return new RangedSortedSet(this,((SortedSet)delegate).subSet(fromElement, toElement), fromElement, toElement);
	}

	@Override
	public SortedSet<E> tailSet(E fromElement) {
		return new RangedSortedSet(this,((SortedSet)delegate).tailSet(fromElement), fromElement, null);
	}
	
}
