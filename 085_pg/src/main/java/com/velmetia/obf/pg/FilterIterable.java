/*
 * Wraps an iterable so that each iteration yields only its elements that are instances of the
 * given class, building a fresh FilterIterator over a new source iterator every time.
 */
package com.velmetia.obf.pg;

import java.util.Iterator;

public class FilterIterable<E> implements Iterable<E> {

	private final Class<E> cls;
	private final Iterable<? super E> iterable;

	public FilterIterable(final Iterable<? super E> iterable, Class<E> cls) {
		this.cls = cls;
		this.iterable = iterable;
	}

	public static <E> Iterable<E> filter(Iterable<? super E> iterable, Class<E> cls) {
		return new FilterIterable<E>(iterable, cls);
	}

	@Override
	public Iterator<E> iterator() {
		return FilterIterator.filter(iterable.iterator(), cls);
	}

	@Override
	public String toString() {
		return new StringBuilder("Filter objects of ").append(cls)
				.append(" from iterable ").append(iterable).toString();
	}
}
