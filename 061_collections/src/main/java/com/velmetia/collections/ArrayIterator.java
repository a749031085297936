package com.velmetia.collections;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An ArrayIterator provides a standard {@link Iterator} over an  
 * object that is an array or is an array of E class.  
 * The object should never be of another type.
 */
public class ArrayIterator<E> implements Iterator<E>
{
	/** The array to iterate over */
	private final Object array;
	
	/** The current index of the array */
	private int index;

	/** @see java.util.Iterator#hasNext() */
	@Override
	public boolean hasNext()
	{
		// A null array counts as empty, so hasNext is false and next throws
		// NoSuchElementException. A non-array object makes Array.getLength throw
		// IllegalArgumentException.
		return (this.array != null 
			&& this.index < Array.getLength(this.array));
	}

	/** @see java.util.Iterator#next() */
	@SuppressWarnings("unchecked") @Override
	public E next()
	{
		if( !hasNext() ) throw new NoSuchElementException();
		// The index moves only after hasNext passed, so a failed call leaves the position
		// unchanged. The cast is unchecked, so a wrong E shows up only at the caller.
		return (E) Array.get(this.array, this.index++);
	}

	/** @throws UnsupportedOperationException */
	@Override
	public void remove()
	{
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Creates an Iterator for an Object that is an array of <Object E>. 
	 * @param array
	 */
	public ArrayIterator(Object array){ this.array = array; }
	
	/**
	 * Creates an Iterator for an object that is an array of E[].
	 * @param array
	 */
	public ArrayIterator(E[] array){ this.array = array; }

	@Override
	public String toString(){ return "Iterator through "+String.valueOf(this.array); }
}
