/*
 * Extends the hooked iterator to list iterators, adding before and after hooks for add and set,
 * and giving the remove hooks the list index. lastIndex holds the position of the element last
 * returned by next or previous; set and remove pass it to their hooks and then reset it to -1
 * together with current, and add resets both before inserting.
 */
package com.velmetia.collect.hooks;

import java.util.ListIterator;

public abstract class AbstractHookedListIterator<E> extends AbstractHookedIterator<E> implements ListIterator<E> {

	/**
	 * Read before the cursor moves: next takes nextIndex and previous takes previousIndex, so with
	 * the cursor at 3, next records 3 and previous records 2.
	 */
	private int lastIndex;
	
	public AbstractHookedListIterator(ListIterator<E> delegate) {
		super(delegate);
	}

	@Override
	public void add(E e) {
		// With current cleared, a set or remove that follows an add without another next or
		// previous throws IllegalStateException, as ListIterator requires.
		lastIndex = -1;
		current = (E)NO_CURRENT;
		// Read before the insert, so it is the index the new element takes, and both hooks get
		// that same index.
		int index = nextIndex();
		Object state = beforeAdd(index, e);
		((ListIterator)delegate).add(e);
		afterAdd(index, e, state);
	}

	protected abstract Object beforeAdd(int index, E element);
	
	protected abstract void afterAdd(int index, E element, Object state);

	@Override
	public boolean hasPrevious() {
		return ((ListIterator)delegate).hasPrevious();
	}

	@Override
	public int nextIndex() {
		return ((ListIterator)delegate).nextIndex();
	}

	@Override
	public E previous() {
		lastIndex = ((ListIterator)delegate).previousIndex();
		current = (E)((ListIterator)delegate).previous();
		return current;
	}

	@Override
	public E next() {
		lastIndex = ((ListIterator)delegate).nextIndex();
		return super.next();
	}

	@Override
	public int previousIndex() {
		return ((ListIterator)delegate).previousIndex();
	}

	@Override
	public void set(E e) {
		if(current == NO_CURRENT){
			throw new IllegalStateException();
		}
		try {
			// beforeSet gets the index, the old element and the new one; the finally clears
			// current and lastIndex so a second set without moving throws.
			Object state = beforeSet(lastIndex, current,e);
			((ListIterator)delegate).set(e);
			afterSet(lastIndex, current, e, state );
		} finally {
			current = (E)NO_CURRENT;
			lastIndex = -1;
		}
	}
	
	protected abstract Object beforeSet(int index, E oldElement, E newElement);
	
	protected abstract void afterSet(int index, E oldElement, E newElement, Object state);

	@Override
	public void remove() {
		try {
			// super.remove calls the one-argument hooks below, which forward to the indexed ones
			// while lastIndex still holds the position; it is reset only afterwards.
			super.remove();
		} finally {
			lastIndex = -1;
		}
		
	}

	@Override
	protected Object beforeRemove(E element) {
		return beforeRemove(lastIndex, element);
	}

	@Override
	protected void afterRemove(E element, Object beforeRemove) {
		afterRemove(lastIndex, element, beforeRemove);
	}

	
	protected abstract Object beforeRemove(int index, E element);
	
	protected abstract void afterRemove(int index, E element, Object beforeRemove);
}
