package com.velmetia.obf.pg;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Yields only the elements for which accept returns true.
 */
public abstract class FilterIterator<E> implements Iterator<E> {
	private final Iterator<? extends E> iterator;
	private boolean nextReady;
	private E next;

	public FilterIterator(Iterator<? extends E> iterator) {
		this.iterator = iterator;
	}

	/**
	 * Reads ahead and caches the next accepted element. nextReady lets a cached null count as
	 * present.
	 */
	public boolean hasNext() {
		if (nextReady)
			return true;
		do {
			if (!iterator.hasNext())
				return false;
			E element = iterator.next();
			if (!accept(element))
				continue;
			next = element;
			nextReady = true;
			break;
		} while (true);
		return true;
	}

	protected abstract boolean accept(E e);

	public E next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		} else {
			nextReady = false;
			return next;
		}
	}

	/**
	 * Removal is refused because hasNext may already have moved the source past the last returned
	 * element.
	 */
	public void remove() {
		throw new UnsupportedOperationException();
	}

	public String toString() {
		return "Filter from " + iterator.toString();
	}
}
