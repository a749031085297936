/*
 * A set on an IdentityHashMap, so members match by reference, not by equals. The copying
 * constructor asks for (int)(size / .75f) + 1 slots, and at least 16: 30 elements give 41.
 */
package com.velmetia.obf.pg;

import com.velmetia.collections.MapBackedSet;

import java.util.Collection;
import java.util.IdentityHashMap;

/**
 * Utility class, behaves like a set but with an IdentityHashMap underneath.
 */
public class IdentitySet<T>
		extends MapBackedSet<T>
{
	private static final long serialVersionUID = 1L;
	
	public IdentitySet()
	{
		super( new IdentityHashMap<T, Object>() );
	}
	
	public IdentitySet( int size )
	{
		super( new IdentityHashMap<T, Object>( size ) );
	}
	
	public IdentitySet( Collection<? extends T> collection )
	{
		super( new IdentityHashMap<T, Object>( Math
				.max( (int) ( collection.size() / .75f ) + 1, 16 ) ) );
		addAll( collection );
	}
}
