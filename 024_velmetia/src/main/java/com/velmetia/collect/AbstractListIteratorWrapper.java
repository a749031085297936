package com.velmetia.collect;

import com.velmetia.collect.hooks.AbstractHookedIterator;

import java.util.ListIterator;

/**
 * List iterator decorator that reports list indexes to its add, set and remove hooks. index holds
 * the position of the element last returned by next or previous, and -1 when there is none.
 */
public abstract class AbstractListIteratorWrapper<E> extends AbstractHookedIterator<E> implements
		ListIterator<E> {
	private int index;
	
	public AbstractListIteratorWrapper(ListIterator<E> decorated) {
		super(decorated);
	}
	
	@Override
	public void add(E e) {
		// Clears the current element, since ListIterator forbids set and remove straight after
		// add.
		index = -1;
		current = (E) NO_CURRENT;
		
		// The new element goes in at the cursor, so nextIndex before the add is its index. For
		// example, after two calls to next it is inserted at 2.
		int nextIndex = nextIndex();
		
		Object state = prepareAdd(nextIndex, e);
		((ListIterator<E>) delegate).add(e);
		afterAdd(nextIndex, e, state);
	}
	
	/**
	 * Prepares the list for the addition of the element.
	 * 
	 * @param index	The index at which the new element will be located after the insertion.
	 * @param e	The element that will be added.
	 */
	abstract protected Object prepareAdd(int index, E e);
	
	/**
	 * Performs any tasks to be performed after the insertion has been completed successfully.
	 * 
	 * @param index			The index of the new element in the list.
	 * @param e			The element that was added.
	 * @param state		The state returned by {@link #prepareAdd(int, Object)}.
	 */
	abstract protected void afterAdd(int index, E e, Object state);
	
	@Override
	public boolean hasPrevious() {
		return ((ListIterator<E>) delegate).hasPrevious();
	}
	
	@Override
	public int nextIndex() {
		return ((ListIterator<E>) delegate).nextIndex();
	}
	
	@Override
	public E previous() {
		// Read before moving: previousIndex before previous() is the index of the element it
		// returns.
		index = ((ListIterator<E>) delegate).previousIndex();
		
		current = ((ListIterator<E>) delegate).previous();
		return current;
	}
	
	@Override
	public E next() {
		// nextIndex before next() is the index of the element it returns.
		index = ((ListIterator<E>) delegate).nextIndex();
		
		return super.next();
	}
	
	@Override
	public int previousIndex() {
		return ((ListIterator<E>) delegate).previousIndex();
	}
	
	@Override
	public void set(E e) {
		if (current == NO_CURRENT)
			throw new IllegalStateException();

		// The finally block clears last and index even when a hook or the decorated set throws.
		try {
			Object state = prepareSet(index, current, e);
			((ListIterator<E>) delegate).set(e);
			afterSet(index, current, e, state);
		} finally {
			current = (E) NO_CURRENT;
			index = -1;
		}
	}
	
	/**
	 * Prepares the list for the replacement of the element.
	 * 
	 * @param index	The index at which the element will be replaced.
	 * @param oldValue	The existing element.
	 * @param newValue	The new element.
	 */
	abstract protected Object prepareSet(int index, E oldValue, E newValue);
	
	/**
	 * Performs any tasks to be performed after the replacement has been completed successfully.
	 * 
	 * @param index			The index of the set element.
	 * @param oldValue		The element that was replaced.
	 * @param newValue		The set element.
	 * @param state		The state returned by {@link #prepareSet(int, Object, Object)}.
	 */
	abstract protected void afterSet(int index, E oldValue, E newValue, Object state);
	
	@Override
	public void remove() {
		try {
			super.remove();
		} finally {
			index = -1;
		}
	}

	/**
	 * Remove hooks get the index saved by next or previous. remove() resets it to -1 afterwards,
	 * even if the removal throws.
	 */
	@Override
	protected Object beforeRemove(E value) {
		return prepareRemoveAt(index, value);
	}

	@Override
	protected void afterRemove(E value, Object state) {
		afterRemoveAt(index, value, state);
	}
	
	/**
	 * Prepares the list for the removal of the element.
	 * 
	 * @param index	The index at which the element will be removed.
	 * @param value	The existing element.
	 */
	abstract protected Object prepareRemoveAt(int index, E value);

	/**
	 * Performs any tasks after the removal of the element succeeds. 
	 * 
	 * @param index		The index of the removed element.
	 * @param value	The element that was removed.
	 * @param state		The state returned by {@link #prepareRemoveAt(int, Object)}.
	 */
	abstract protected void afterRemoveAt(int index, E value, Object state);
}
