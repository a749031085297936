/*
 * Returns the values of several iterators one after another, in the order they were appended.
 * currentIterator finds the first iterator that still has values and drops exhausted ones from the
 * front of the list. next records that iterator in lastIterator, so remove is passed on to the
 * iterator that produced the last value.
 */
package com.velmetia.obf.pg;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * An iterator which iterates in turn over a series of other iterators and
 * returns their values.
 * <p>
 * remove is passed on to the iterator that returned the last value.
 */
public class ChainedIterator<E>
		implements Iterator<E>
{
	/**
	 * Created on the first non-null append and stays null until then, which hasNext reports as an
	 * empty iteration.
	 */
	List<Iterator<? extends E>> iterators;
	Iterator<? extends E> lastIterator;
	
	public ChainedIterator( Iterator<? extends E>... iterators )
	{
		for( Iterator<? extends E> iterator : iterators )
		{
			append( iterator );
		}
	}
	
	public void append( Iterator<? extends E> iterator )
	{
		if( iterator != null )
		{
			if( iterators == null )
			{
				iterators = new DoublyLinkedList<Iterator<? extends E>>();
			}
			iterators.add( iterator );
		}
	}
	
	public boolean hasNext()
	{
		if( currentIterator() != null )
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	private Iterator<? extends E> currentIterator()
	{
		// Checked first so the iterator that produced the last value keeps being used while it has
		// values.
		if( lastIterator != null && lastIterator.hasNext() )
		{
			return lastIterator;
		}
		if( iterators != null )
		{
			while( iterators.size() > 0 )
			{
				Iterator<? extends E> iterator =
						iterators.get( 0 );
				if( iterator.hasNext() )
				{
					return iterator;
				}
				else
				{
					iterators.remove( 0 );
				}
			}
		}
		return null;
	}
	
	public E next()
	{
		Iterator<? extends E> iterator = currentIterator();
		if( iterator != null )
		{
			lastIterator = iterator;
			return iterator.next();
		}
		else
		{
			throw new NoSuchElementException();
		}
	}
	
	public void remove()
	{
		if( lastIterator != null )
		{
			lastIterator.remove();
		}
		else
		{
			throw new IllegalStateException();
		}
	}
}
