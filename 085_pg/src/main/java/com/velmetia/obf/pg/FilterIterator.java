/*
 * Narrows an iterator to the elements that are instances of a class. The inner abstract Filter
 * does the look-ahead: hasNext pulls from the source until accept passes an element, caches it and
 * raises a flag, and next hands it over and clears the flag. FilterIterator plugs in an isInstance
 * test and casts each result.
 */
package com.velmetia.obf.pg;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class FilterIterator<E> implements Iterator<E> {

	private final Class<E> cls;
	private final Filter<? super E> filtered;

	public FilterIterator(final Iterator<? super E> it, Class<E> cls) {
		this.filtered = new Filter<Object>(it) {

			@Override
			protected boolean accept(Object next) {
				// isInstance is false for null, so null elements are always skipped.
				return cls.isInstance(next);
			}
		};
		this.cls = cls;
	}

	public static <E> Iterator<E> filter(Iterator<? super E> it, Class<E> cls) {
		return new FilterIterator<E>(it, cls);
	}

	@Override
	public boolean hasNext() {
		return filtered.hasNext();
	}

	@SuppressWarnings("unchecked")
	@Override
	public E next() {
		return cls.cast(filtered.next());
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public String toString() {
		return new StringBuilder("Class ").append(cls.getName()).append(" ")
				.append(filtered.toString()).toString();
	}

	public abstract static class Filter<E> implements Iterator<E> {
		private final Iterator<? extends E> iterator;
		private boolean nextReady;
		private E next;
	
		public Filter(Iterator<? extends E> iterator) {
			this.iterator = iterator;
		}
	
		public boolean hasNext() {
			// Once an element is cached, further hasNext calls consume nothing more from the
			// source.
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
				// Clearing the flag makes the next hasNext fetch a new element instead of
				// returning this one again.
				nextReady = false;
				return next;
			}
		}
	
		public void remove() {
			throw new UnsupportedOperationException();
		}
	
		public String toString() {
			return "Filter from " + iterator.toString();
		}
	}
}
