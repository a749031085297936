/*
 * Presents a collection of references as a collection of their referents. Each added value is
 * wrapped in a weak reference registered with a shared queue, lookups and removals wrap the
 * argument in a probe whose equality compares referents, and iteration unwraps each reference.
 * Cleared references stay in the backing collection, counting toward size and yielding null from
 * the iterator, until purgeCleared polls the queue and removes them.
 */
package com.velmetia.collections;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;

public class ReferenceCollection<V> implements Collection<V> 
{
	final ReferenceQueue<V> queue;
	Collection<Reference<V>> refs;
	
	/**
	 * Removing a cleared reference still works because it equals itself by identity and its hash
	 * was cached when it was created.
	 */
	public void purgeCleared()
	{
		for (Reference<? extends V> r=queue.poll(); r != null; r=queue.poll())
		{
			refs.remove(r);
		}
	}
	
	public ReferenceCollection(Collection<Reference<V>> refs)
	{
		this(refs, new ReferenceQueue<V>());
	}
	
	ReferenceCollection(Collection<Reference<V>> refs, ReferenceQueue<V> queue)
	{
		this.refs = refs;
		this.queue = queue;
	}
	
	@Override
	public boolean add(V e) 
	{
		// A null value is stored as a null element; the entry reference carries no key.
		return refs.add(e == null ? null : new ReferenceMap.WeakEntryRef<Object, V>(e, queue, null));
	}

	@Override
	public boolean addAll(Collection<? extends V> c) 
	{
		boolean ret = false;
		for (V v : c)
		{
			if (add(v))
			{
				ret = true;
			}
		}
		return ret;
	}

	@Override
	public void clear() 
	{
		refs.clear();
	}

	@Override
	public boolean contains(Object o) 
	{
		// The probe unwraps each stored reference and compares referents, and its hash is the
		// argument's hash, which matches the hash each stored reference cached.
		return refs.contains(o == null ? null : new ReferenceMap.SoftValueKey<Object>(o));
	}

	@Override
	public boolean containsAll(Collection<?> c) 
	{
		for (Object o : c)
		{
			if (!contains(o))
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isEmpty() 
	{
		return refs.isEmpty();
	}

	private class ValueIterator<Vi> implements Iterator<Vi>
	{
		Iterator<Reference<Vi>> refIterator;
		
		public ValueIterator(Iterator<Reference<Vi>> refIterator)
		{
			this.refIterator = refIterator;
		}
		
		@Override
		public boolean hasNext() 
		{
			return refIterator.hasNext();
		}

		@Override
		public Vi next() 
		{
			Reference<Vi> ref = refIterator.next();
			// Yields null both for a null element and for a reference that has already been
			// cleared.
			return ref != null ? ref.get() : null;
		}

		@Override
		public void remove() 
		{
			refIterator.remove();
		}
	}
	
	@Override
	public Iterator<V> iterator() 
	{
		return new ValueIterator<V>(refs.iterator());
	}

	@Override
	public boolean remove(Object o) 
	{
		return refs.remove(o == null ? null : new ReferenceMap.SoftValueKey<Object>(o));
	}

	@Override
	public boolean removeAll(Collection<?> c) 
	{
		boolean ret = false;
		
		for (Object o : c)
		{
			if (remove(o))
			{
				ret = true;
			}
		}
		
		return ret;
	}

	@Override
	public boolean retainAll(Collection<?> c) 
	{
		boolean ret = false;
		
		Iterator<V> iterator = iterator();
		
		while (iterator.hasNext())
		{
			Object o = iterator.next();
			
			if (!c.contains(o))
			{
				iterator.remove();
				ret = true;
			}
		}
		
		return ret;
	}

	@Override
	public int size()
	{
		return refs.size();
	}

	@Override
	public Object[] toArray() 
	{
		return toArray(new Object[size()]);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T[] toArray(T[] a) 
	{
		int size = size();
		if (a.length < size) 
		{
			a = (T[])Array.newInstance(a.getClass().getComponentType(), size);
		}
		
		int i = 0;
		for (Object v : this)
		{
			// Cleared references land here as null.
			a[i++] = (T)v;
		}
		
		if (a.length > size)
			a[size] = null;
		return a;
	}
}
