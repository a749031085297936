/*
 * Maps keys to values held through weak references, so a value with no other strong reference can
 * be collected while its key stays in the backing map. put wraps each non-null value in a
 * reference that remembers its key and is registered with this map's queue, and get and remove
 * unwrap it, returning null once it is cleared. drainClearedKeys polls that queue to report the
 * keys whose values were collected, leaving removal of those keys to the caller. Value lookups use
 * a probe that compares referents.
 */
package com.velmetia.collections;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Map implementation in which values are wrapped
 * inside weak references, so they may be
 * reclaimed by the garbage collector
 * 
 * NOTE: This implementation is NOT thread safe
 * and the memory retention policy depends on the
 * provided map implementation
 *  
 */
public class ReferenceMap<K, V> implements Map<K, V>
{
	final ReferenceQueue<V> queue = new ReferenceQueue<V>();
	
	@SuppressWarnings("unchecked")
	public Set<K> drainClearedKeys()
	{
		Set<K> ret = new HashSet<K>();
		// Only put registers references with this queue, so each polled reference carries the key
		// it was stored under; those keys stay in the backing map.
		for (Reference<? extends V> r=queue.poll(); r != null; r=queue.poll())
		{
			WeakEntryRef<K,V> er = (WeakEntryRef<K,V>)r;
			ret.add(er.key);
		}
		return ret;
	}
	
	static class WeakEntryRef<IdType, V> extends WeakReference<V>
	{
		final int hash;
		final IdType key;
		public WeakEntryRef(V referent, ReferenceQueue<V> q, IdType key)
		{
			super(referent, q);
			// The hash is taken from the referent up front so it stays stable after the referent
			// is cleared, which lets hashed containers still find the reference.
			hash = referent.hashCode();
			this.key = key;
		}
		
		@Override
		public boolean equals(Object o)
		{
			if (o == this)
				return true;
			
			// Another reference is compared by its referent; a cleared side never equals anything
			// but itself.
			Object me = get();
			if (o instanceof Reference<?>)
			{
				o = ((Reference<?>)o).get();
			}
			
			if (me == null || o == null)
			{
				return false;
			}
			else
			{
				return me.equals(o);
			}
		}
		
		@Override
		public int hashCode()
		{
			return hash;
		}
	}
	
	static class SoftValueKey<V> extends SoftReference<V>
	{
		final Object value;
		public SoftValueKey(V referent)
		{
			super(referent);
			this.value = referent;
		}
		
		@Override
		public boolean equals(Object o)
		{
			if (o instanceof Reference<?>)
			{
				o = ((Reference<?>)o).get();
			}
			
			if (value == null || o == null)
			{
				return false;
			}
			else
			{
				return value.equals(o);
			}
		}
		
		@Override
		public int hashCode()
		{
			return value.hashCode();
		}
	}
	
	Map<K, Reference<V>> map;
	
	public ReferenceMap(Map<K, Reference<V>> map)
	{
		if (map == null)
			throw new NullPointerException();
		this.map = map;
	}

	@Override
	public void clear() 
	{
		map.clear();
	}

	@Override
	public boolean containsKey(Object key) 
	{
		return map.containsKey(key);
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean containsValue(Object value) 
	{
		return value == null ? map.containsValue(null) : map.containsValue(new SoftValueKey<V>((V)value));
	}

	@Override
	public Set<java.util.Map.Entry<K, V>> entrySet() 
	{
		throw new UnsupportedOperationException("not implemented");
	}

	@Override
	public V get(Object key) 
	{
		// No need to check queue here. If the value has been cleared
		// then we will get null back
		Reference<V> ref = map.get(key);
		if (ref != null)
			return ref.get();
		else
			return null;
	}
	
	public Reference<V> getReference(Object key)
	{
		return map.get(key);
	}

	@Override
	public boolean isEmpty() 
	{
		return map.isEmpty();
	}

	@Override
	public Set<K> keySet() 
	{
		return map.keySet();
	}

	@Override
	public V put(K key, V value) 
	{
		V curValue = get(key);
		
		// Putting null for a key already mapped to null or to a cleared reference leaves that
		// entry unchanged.
		if (curValue == null && value == null && containsKey(key))
		{
			return null;
		}
		
		// If the current value equals the new one, the existing reference is kept and the new
		// value is returned; otherwise a fresh reference replaces it and the old referent,
		// possibly already null, is returned.
		if (curValue == null || !curValue.equals(value))
		{
			Reference<V> ref = map.put(key, value == null ? null : new WeakEntryRef<K, V>(value, queue, key)); 
			return ref != null ? ref.get() : null;
		}
		else // curValue is not null && curValue.equals(value)
		{
			return value;
		}
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> map) 
	{
		for (Entry<? extends K, ? extends V> e : map.entrySet())
		{
			put(e.getKey(), e.getValue());
		}
	}

	@Override
	public V remove(Object key) 
	{
		Reference<V> value = map.remove(key);
		if (value != null) 
			return value.get();
		else
			return null;
	}

	@Override
	public int size() 
	{
		return map.size();
	}

	@Override
	public Collection<V> values() 
	{
		return new ReferenceCollection<V>(map.values());
	}
	@Override
	public String toString()
	{
		return map.toString();
	}
}
