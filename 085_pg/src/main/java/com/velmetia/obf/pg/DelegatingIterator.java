package com.velmetia.obf.pg;

import java.util.Iterator;

/**
 * Delegates hasNext and next to another iterator. remove is not supported.
 */
public class DelegatingIterator<E>
		implements Iterator<E>
{
	/**
	 * Only hasNext and next reach the delegate, so nothing can be removed through this iterator.
	 */
	Iterator<E> delegate;
	
	public DelegatingIterator( Iterator<E> delegate )
	{
		assert delegate != null;
		this.delegate = delegate;
	}
	
	public boolean hasNext()
	{
		return delegate.hasNext();
	}
	
	public E next()
	{
		return delegate.next();
	}
	
	/**
	 * Remove is not supported.
	 */
	public void remove()
	{
		throw new UnsupportedOperationException();
	}
}
