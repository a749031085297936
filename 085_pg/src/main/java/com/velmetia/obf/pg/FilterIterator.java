package com.velmetia.obf.pg;

import java.util.Iterator;

public class FilterIterator<E> implements Iterator<E> {

	private final Class<E> cls;
	private final i<? super E> filtered;

	public FilterIterator(final Iterator<? super E> it, Class<E> cls) {
		// Only instances of cls are accepted; null is never an instance, so null elements are
		// dropped.
		this.filtered = new i<Object>(it) {

			@Override
			protected boolean accept(Object next) {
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
		// cls.cast checks the type at runtime, matching what accept let through.
		return (E) cls.cast(filtered.next());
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
}
