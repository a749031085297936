package com.velmetia.collections;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;

/**
 * A Set whose elements are the keys of a backing map, so the map decides how elements compare
 * and how long they are held (e.g. weak, identity or concurrent maps).
 * @param <T>
 */
public class MapBackedSet<T> extends AbstractSet<T> implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Value stored for every key; not null, since some maps refuse null values. */
	private static final Object PRESENT = Boolean.TRUE;

	private final Map<T, Object> map;

	public MapBackedSet(Map<T, Object> map)
	{
		this.map = map;
	}

	@Override
	public boolean add(T e)
	{
		return map.put(e, PRESENT) == null;
	}

	@Override
	public boolean remove(Object o)
	{
		return map.remove(o) != null;
	}

	@Override
	public boolean contains(Object o)
	{
		return map.containsKey(o);
	}

	@Override
	public void clear()
	{
		map.clear();
	}

	@Override
	public int size()
	{
		return map.size();
	}

	@Override
	public boolean isEmpty()
	{
		return map.isEmpty();
	}

	@Override
	public Iterator<T> iterator()
	{
		return map.keySet().iterator();
	}
}
