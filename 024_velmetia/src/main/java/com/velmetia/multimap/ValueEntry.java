/*
 * A key paired with a value that is fixed at construction.
 */
package com.velmetia.multimap;

public final class ValueEntry<K, V> extends AbstractKeyEntry<K, V> {
	
	private final V value;

	public ValueEntry(K key, V value) {
		super(key);
		this.value = value;
	}

	@Override
	public V getValue() {
		return value;
	}

}
