package com.velmetia.bidimap;

import com.velmetia.multimap.AbstractKeyEntry;

public final class BasicEntry<K, V> extends AbstractKeyEntry<K, V>
{
	private final V value;
	
	public BasicEntry(K key, V value)
	{
		// AbstractKeyEntry holds the key; the value is fixed here.
		super(key);
		this.value = value;
	}

	@Override
	public V getValue()
	{
		return value;
	}
}
