package com.velmetia.collections;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * An EnumerationIterator is a Class that transforms an {@link Enumeration}
 * object into an {@link Iterator} object.
 */
public class EnumerationIterator<E> implements Iterator<E>
{
	/** The Enumeration to iterate over */
	private final Enumeration<E> enumeration;
	
	/**
	 * Creates an Iterator from an Enumeration.
	 * @param enumeration The Enumeration to iterate over.
	 * @throws NullPointerException if the enumeration is null.
	 */
	public EnumerationIterator(Enumeration<E>enumeration)
	{
		// Checked here so a null enumeration fails at construction, not at the first hasNext.
		if( enumeration==null) throw new NullPointerException();
		this.enumeration= enumeration;
	}
	
	@Override
	public boolean hasNext(){ return this.enumeration.hasMoreElements(); }

	/**
	 * nextElement throws NoSuchElementException when exhausted, which matches what Iterator.next
	 * requires.
	 */
	@Override
	public E next(){ return this.enumeration.nextElement(); }

	/** 
	 * Throws an UnsupportedOperationException as an Enumeration 
	 * does not admit elements to be removed from it.
	 * @throws UnsupportedOperationException
	 */
	@Override
	public void remove(){ throw new UnsupportedOperationException(); }
	
	@Override
	public String toString(){ return "Iterator over "+this.enumeration.toString(); }
}
