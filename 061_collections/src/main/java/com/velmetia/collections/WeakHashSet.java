/*
 * Backs a set with a WeakHashMap keyed by the element type.
 */
package com.velmetia.collections;

import java.util.Collection;
import java.util.WeakHashMap;

public class WeakHashSet<T>	extends MapBackedSet<T> 
{
	private static final long serialVersionUID = 1L;

	public WeakHashSet()
	{
		super(new WeakHashMap<T, Object>());
	}
	
	public WeakHashSet(Collection<? extends T> c)
	{
		// Sizes the map for the 0.75 load factor: 30 elements give 30/.75+1 = 41, while 10 give
		// 14, raised to the minimum of 16.
		super(new WeakHashMap<T, Object>(Math.max((int)(c.size()/.75f)+1, 16)));
		addAll(c);
	}
	
	public WeakHashSet(int initialCapacity, float loadFactor) 
	{
		super(new WeakHashMap<T, Object>(initialCapacity, loadFactor));
	}

	public WeakHashSet(int initialCapacity) 
	{
		super(new WeakHashMap<T, Object>(initialCapacity));
	}
}
