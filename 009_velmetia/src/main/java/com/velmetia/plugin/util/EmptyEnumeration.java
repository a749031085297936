/*
 * Shared enumeration with no elements: empty() returns one cached instance cast to the requested
 * type, hasMoreElements is always false, and nextElement always throws.
 */
package com.velmetia.plugin.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public class EmptyEnumeration<T> implements Enumeration<T> {
	private static final Enumeration<Object> EMPTY_INSTANCE = new EmptyEnumeration<>();

	@SuppressWarnings("unchecked")
	public static final <T> Enumeration<T> empty() {
		return (Enumeration<T>) EMPTY_INSTANCE;
	}

	@Override
	public boolean hasMoreElements() {
		return false;
	}

	@Override
	public T nextElement() throws NoSuchElementException {
		throw new NoSuchElementException();
	}
}
