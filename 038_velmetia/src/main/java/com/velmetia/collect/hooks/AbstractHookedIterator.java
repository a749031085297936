/*
 * Wraps an iterator, remembers the element last returned by next, and runs beforeRemove and
 * afterRemove around each remove, with one state object passed between them.
 */
package com.velmetia.collect.hooks;

import java.util.Iterator;

public abstract class AbstractHookedIterator<E> implements Iterator<E> {

	/**
	 * Sentinel for "nothing to remove"; it differs from every real element, null included, so a
	 * null element can still be removed.
	 */
	static protected final Object NO_CURRENT = new Object();
	
	protected final Iterator<E> delegate;
	@SuppressWarnings("unchecked")
	protected E current = (E)NO_CURRENT;
	
	public AbstractHookedIterator(Iterator<E> delegate){
		this.delegate = delegate;
	}
	
	@Override
	public boolean hasNext() {
		return delegate.hasNext();
	}

	@Override
	public E next() {
		return current = delegate.next();
	}

	@Override
	public void remove() {
		if(current == NO_CURRENT){
			throw new IllegalStateException();
		}
		
		// The finally resets current even when a hook or the backing remove throws, so a second
		// remove without calling next again gets IllegalStateException.
		try {
			Object state = beforeRemove(current);
			delegate.remove();
			afterRemove(current, state);
		} finally {
			current = (E)NO_CURRENT;
		}
	}

	protected abstract void afterRemove(E element, Object state);

	protected abstract Object beforeRemove(E element);

}
