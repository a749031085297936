package com.velmetia.emf.util;

import java.util.Map;

/**
 * An immutable pair of a key and a value, either of which may be null.
 */
public class Pair<K, V> implements Map.Entry<K, V> {
	private final K key;
	private final V value;

	public Pair(K key, V value) {
		this.key = key;
		this.value = value;
	}

	@Override
	public K getKey() {
		return key;
	}

	@Override
	public V getValue() {
		return value;
	}

	/**
	 * A pair is immutable.
	 */
	@Override
	public V setValue(V value) {
		throw new UnsupportedOperationException();
	}
}
