package com.velmetia.multimap;

import java.util.Map;

/**
 * A Map.Entry that holds its key. Subclasses supply getValue, and setValue where the entry is
 * writable.
 * 
 * @param <K>
 * @param <V>
 */
public abstract class AbstractKeyEntry<K, V> implements Map.Entry<K, V> {
	protected final K key;

	protected AbstractKeyEntry(K key) {
		this.key = key;
	}

	public K getKey() {
		return key;
	}

	public abstract V getValue();

	/**
	 * Read-only unless a subclass writes through.
	 */
	public V setValue(V value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int hashCode() {
		Object value = getValue();
		return (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
	}

	@Override
	public boolean equals(Object other) {
		if (other == this) {
			return true;
		}
		if (!(other instanceof Map.Entry<?, ?>)) {
			return false;
		}
		Map.Entry<?, ?> entry = (Map.Entry<?, ?>) other;
		Object value = getValue();
		return (key == null ? entry.getKey() == null : key.equals(entry.getKey()))
				&& (value == null ? entry.getValue() == null : value.equals(entry.getValue()));
	}

	@Override
	public String toString() {
		return key + "=" + getValue();
	}
}
