package com.velmetia.obf.util;

import java.util.AbstractMap;

/**
 * A key and a value held together, for queues and results of two parts.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public class ContentEntry<K, V> extends AbstractMap.SimpleEntry<K, V> {

	private static final long serialVersionUID = 1L;

	public ContentEntry(K key, V value) {
		super(key, value);
	}
}
