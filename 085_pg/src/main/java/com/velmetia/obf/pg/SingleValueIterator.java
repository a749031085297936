package com.velmetia.obf.pg;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator over a single value; a null value gives an empty iteration.
 */
public class SingleValueIterator<E>
		implements Iterator<E>
{
	private E value;
	
	public SingleValueIterator( E value )
	{
		this.value = value;
	}
	
	public boolean hasNext()
	{
		// A null value counts as no element, so null is never returned.
		if( value != null )
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public E next()
	{
		E result = value;
		if( result != null )
		{

			// Cleared so that the value is returned exactly once.
			value = null;
		}
		else
		{
			throw new NoSuchElementException();
		}
		return result;
	}
	
	public void remove()
	{
	}
	
}
