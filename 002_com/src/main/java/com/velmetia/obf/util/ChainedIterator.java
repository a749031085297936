package com.velmetia.obf.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterates over the elements of several iterators, one after the other, in the order they were
 * given or appended.
 */
public class ChainedIterator<E> implements Iterator<E> {

	private final List<Iterator<? extends E>> iterators = new ArrayList<Iterator<? extends E>>();

	private int current;

	private Iterator<? extends E> lastReturned;

	@SafeVarargs
	public ChainedIterator(Iterator<? extends E>... iterators) {
		this.iterators.addAll(Arrays.asList(iterators));
	}

	public void append(Iterator<? extends E> iterator) {
		iterators.add(iterator);
	}

	@Override
	public boolean hasNext() {
		while (current < iterators.size()) {
			if (iterators.get(current).hasNext()) {
				return true;
			}
			current++;
		}
		return false;
	}

	@Override
	public E next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		lastReturned = iterators.get(current);
		return lastReturned.next();
	}

	@Override
	public void remove() {
		if (lastReturned == null) {
			throw new IllegalStateException();
		}
		lastReturned.remove();
	}
}
