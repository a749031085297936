/*
 * A set on a WeakHashMap, so members match by equals and an element no longer strongly reachable
 * can drop out after garbage collection. The copying constructor sizes the map as IdentitySet
 * does: 12 elements give (int)(12 / .75f) + 1 = 17.
 */
package com.velmetia.obf.pg;

import com.velmetia.collections.MapBackedSet;

import java.util.Collection;
import java.util.WeakHashMap;

/**
 * Utility class, behaves like a Set but with a WeakHashMap underneath.
 */
public class WeakSet<T>
		extends MapBackedSet<T>
{
	private static final long serialVersionUID = 1L;
	
	public WeakSet()
	{
		super( new WeakHashMap<T, Object>() );
	}
	
	public WeakSet( Collection<? extends T> collection )
	{
		super( new WeakHashMap<T, Object>( Math
				.max( (int) ( collection.size() / .75f ) + 1, 16 ) ) );
		addAll( collection );
	}
	
	public WeakSet( int size, float resizeFactor )
	{
		super( new WeakHashMap<T, Object>( size, resizeFactor ) );
	}
	
	public WeakSet( int size )
	{
		super( new WeakHashMap<T, Object>( size ) );
	}
	
}
