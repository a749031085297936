/*
 * Static helpers that test or remove a key-value pair in any Map, and that build Map.Entry
 * objects: either live views that read and write through the map by key, or fixed key-value pairs.
 */
package com.velmetia.multimap;

import java.util.Map;

public class Maps {

	private Maps() {
		throw new UnsupportedOperationException();
	}

	/**
	 * A null value matches only when the key is present and mapped to null, which is why
	 * containsKey separates that case from an absent key. A non-null value must be the same object
	 * or equal.
	 */
	public static <K, V> boolean containsEntry(Map<K, V> map, K key, V value) {
		V existingValue = map.get(key);
		if (value == null) {
			if (existingValue != null || !map.containsKey(key))
				return false;
		} else if (existingValue == null || value != existingValue && !value.equals(existingValue))
			return false;
		return true;
	}

	public static <K, V> K requireEntry(Map<K, V> map, K key, V value) throws IllegalArgumentException {
		if (containsEntry(map, key, value))
			return key;
		throw new IllegalArgumentException();
	}

	/**
	 * Uses the same match test as containsEntry, then removes the key.
	 */
	public static <K, V> boolean removeEntry(Map<K, V> map, K key, V value) {
		V existingValue = map.get(key);
		if (value == null && existingValue == null && map.containsKey(key) || value != null && existingValue != null && (value == existingValue || value.equals(existingValue))) {
			map.remove(key);
			return true;
		}
		return false;
	}

	public static <K, V> Map.Entry<K, V> entryIfPresent(Map<K, V> map, K key) {
		if (map.containsKey(key))
			return new MapBackedEntry<K, V>(map, key);
		return null;
	}

	public static <K, V> Map.Entry<K, V> entryFor(Map<K, V> map, K key) {
		return new MapBackedEntry<K, V>(map, key);
	}

	public static <K, V> Map.Entry<K, V> newEntry(K key, V value) {
		return new ValueEntry<K, V>(key, value);
	}

	/**
	 * getValue and setValue go to the map on every call, so the entry reflects later changes to
	 * its key.
	 */
	private static class MapBackedEntry<K, V> extends AbstractKeyEntry<K, V> {

		private final Map<K, V> map;

		public MapBackedEntry(Map<K, V> map, K key) {
			super(key);
			this.map = map;
		}

		@Override
		public V getValue() {
			return map.get(key);
		}

		@Override
		public V setValue(V value) {
			return map.put(key, value);
		}
	}
}
