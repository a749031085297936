/*
 * Builds a set on a ConcurrentHashMap passed to MapBackedSet; the constructors only choose how
 * that map is sized.
 */
package com.velmetia.collections;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A MapBackedSet that is backed by a {@link ConcurrentHashMap}.
 * @param <T>
 */
public class ConcurrentHashSet<T> extends MapBackedSet<T>
{
	private static final long serialVersionUID = 1L;

	public ConcurrentHashSet(){ super(new ConcurrentHashMap<>()); }
	public ConcurrentHashSet(int initialCapacity)
		{ super(new ConcurrentHashMap<>(initialCapacity)); }
	public ConcurrentHashSet(int initialCapacity,float loadFactor,int concurrencyLevel)
		{ super(new ConcurrentHashMap<>(initialCapacity,loadFactor,concurrencyLevel)); }
	/**
	 * Sizes for the 0.75 load factor with a floor of 11: 30 elements give 41, 3 give 11.
	 */
	public ConcurrentHashSet(Collection<? extends T> c)
		{ this(Math.max((int)(c.size() / .75f) + 1, 11)); addAll(c); }
}
