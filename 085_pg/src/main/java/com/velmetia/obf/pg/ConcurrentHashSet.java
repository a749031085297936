/*
 * Builds a set on a ConcurrentHashMap handed to MapBackedSet, with constructors that mirror the
 * map's sizing options.
 */
package com.velmetia.obf.pg;

import com.velmetia.collections.MapBackedSet;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

public class ConcurrentHashSet<T> extends MapBackedSet<T> {

	private static final long serialVersionUID = 1L;

	public ConcurrentHashSet() {
		super(new ConcurrentHashMap<>());
	}

	public ConcurrentHashSet(int initialCapacity) {
		super(new ConcurrentHashMap<>(initialCapacity));
	}

	public ConcurrentHashSet(int initialCapacity, float loadFactor,
			int concurrencyLevel) {
		super(new ConcurrentHashMap<>(initialCapacity, loadFactor,
				concurrencyLevel));
	}

	public ConcurrentHashSet(Collection<? extends T> c) {
		// Sizes the map so c fits under a 0.75 load factor, never below 11: for 30 elements, 30 /
		// .75 is 40, plus one gives 41.
		this(Math.max((int) (c.size() / .75f) + 1, 11));
		addAll(c);
	}
}
