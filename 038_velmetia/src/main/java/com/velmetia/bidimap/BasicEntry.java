package com.velmetia.bidimap;

public final class BasicEntry<K, V> extends MapEntryBase<K, V>
{
	private final V value;
	
	public BasicEntry(K key, V value)
	{
		// MapEntryBase holds the key; the value is fixed here.
		super(key);
		this.value = value;
	}

	@Override
	public V getValue()
	{
		return value;
	}
}
