/*
 * A collection that stores each non-null element in a caller-supplied delegate collection, wrapped
 * in a reference built with queue. add wraps elements, while contains and remove build a probe for
 * the delegate to match against the stored references. The iterator unwraps references and returns
 * null for one that has been cleared. Cleared references still count in size and isEmpty until
 * purgeCleared takes them out.
 */
package com.velmetia.obf.pg;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;

/**
 * A Collection that keeps weak references to its elements in a delegate
 * collection. Cleared references stay in the delegate until purgeCleared() is
 * called.
 * @param <V> element type
 */
public class WeakCollection<V>
		implements Collection<V>
{
	final ReferenceQueue<V> queue;
	Collection<Reference<V>> delegate;
	
	/**
	 * Removes the references that the garbage collector has cleared.
	 */
	public void purgeCleared()
	{
		// Drains queue and removes each polled reference from the delegate. When nothing has been
		// enqueued, this does nothing.
		for( Reference e = queue.poll(); e != null; e = queue.poll() )
		{
			delegate.remove( e );
		}
	}
	
	public WeakCollection( Collection<Reference<V>> delegate )
	{
		this( delegate, new ReferenceQueue<V>() );
	}
	
	WeakCollection( Collection<Reference<V>> delegate, ReferenceQueue<V> queue )
	{
		this.delegate = delegate;
		this.queue = queue;
	}
	
	public boolean add( V o )
	{
		// A null element is stored as a plain null, which contains(null) and remove(null) look for
		// directly.
		return delegate.add( ( o != null ) ? new ReferenceValueMap.KeyedWeakReference<Object, V>( o, queue, null ) : null );
	}
	
	public boolean addAll( Collection<? extends V> vs )
	{
		boolean result = false;
		for( V v : vs )
		{
			if( add( v ) )
			{
				result = true;
			}
		}
		return result;
	}
	
	public void clear()
	{
		delegate.clear();
	}
	
	public boolean contains( Object o )
	{
		return delegate.contains( ( o != null ) ? new ReferenceValueMap.SoftValueProbe<Object>( o ) : null );
	}
	
	public boolean containsAll( Collection<?> os )
	{
		for( Object o : os )
		{
			if( !contains( o ) )
			{
				return false;
			}
		}
		return true;
	}
	
	public boolean isEmpty()
	{
		return delegate.isEmpty();
	}
	
	private class ReferenceIterator<Vi>
			implements Iterator<Vi>
	{
		Iterator<Reference<Vi>> delegateIterator;
		
		@SuppressWarnings( "unchecked" )
		public ReferenceIterator( Iterator<Reference<Vi>> delegateIterator )
		{
			this.delegateIterator = delegateIterator;
		}
		
		public boolean hasNext()
		{
			return delegateIterator.hasNext();
		}
		
		public Vi next()
		{
			Reference<Vi> e = delegateIterator.next();
			// A null slot and a cleared reference both come back as null.
			return( e != null ) ? e.get() : null;
		}
		
		public void remove()
		{
			delegateIterator.remove();
		}
	}
	
	public Iterator<V> iterator()
	{
		return new ReferenceIterator<V>( delegate.iterator() );
	}
	
	@SuppressWarnings( "unchecked" )
	public boolean remove( Object o )
	{
		return delegate.remove( ( o != null ) ? new ReferenceValueMap.SoftValueProbe<Object>( o ) : null );
	}
	
	@SuppressWarnings( "unchecked" )
	public boolean removeAll( Collection<?> os )
	{
		boolean result = false;
		for( Object o : os )
		{
			if( remove( o ) )
			{
				result = true;
			}
		}
		return result;
	}
	
	@SuppressWarnings( "unchecked" )
	public boolean retainAll( Collection<?> os )
	{
		boolean result = false;
		for( Iterator<?> i = iterator(); i.hasNext(); )
		{
			Object o = i.next();
			// Cleared references read as null, so they are removed unless os contains null.
			if( !os.contains( o ) )
			{
				i.remove();
				result = true;
			}
		}
		return result;
	}
	
	@SuppressWarnings( "unchecked" )
	public int size()
	{
		return delegate.size();
	}
	
	public Object[] toArray()
	{
		return toArray( new Object[this.size()] );
	}
	
	@SuppressWarnings( "unchecked" )
	public <T> T[] toArray( T[] target )
	{
		// size includes cleared references, and their slots are filled with null.
		int size = size();
		if( target.length < size )
		{
			target = (T[]) Array.newInstance(
					target.getClass().getComponentType(), size );
		}
		int i = 0;
		for( Object v : this )
		{
			target[ i++ ] = (T) v;
		}
		// As the Collection contract requires, the slot after the last element is set to null when
		// the array is larger than the collection.
		if( target.length > size )
		{
			target[ size ] = null;
		}
		
		return target;
	}
	
}
