/*
 * Steps through an array of any component type, primitive or object, by reflection and in index
 * order; a null array counts as empty, and remove is refused.
 */
package com.velmetia.obf.pg;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class ArrayIterator<E> implements Iterator<E>{

	private final Object array;
	private int index;

	@Override
	public boolean hasNext() {
		return array != null && index < Array.getLength(array);
	}

	@SuppressWarnings("unchecked")
	@Override
	public E next() {
		if (!hasNext())
			throw new NoSuchElementException();
		// Array.get boxes primitive elements, so E has to be the matching wrapper type for this
		// cast to hold.
		return (E) Array.get(array, index++);
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	public ArrayIterator(Object array) {
		this.array = array;
	}

	public ArrayIterator(E[] array) {
		this.array = array;
	}
	
	@Override
	public String toString() {
		return new StringBuilder("Iterator through ").append(array)
				.toString();
	}
}
