/*
 * Static helpers that test for and remove a key-value pair in a plain Map, and that build
 * Map.Entry objects for it. containsEntry and removeEntry match values the same way: when the
 * value is null, containsKey tells a key mapped to null apart from a missing key. KeyEntry holds
 * no value of its own; it reads and writes through to its map on each call.
 */
package com.velmetia.bidimap;

import com.velmetia.multimap.AbstractKeyEntry;

import java.util.Map;

public class BidiMapUtils {
	
	/**
	 * Throws, so no instance can be made even through reflection.
	 */
	private BidiMapUtils() {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * For a null value, map.get alone returns null both for a missing key and for a key mapped to
	 * null, so containsKey decides. Identity is checked before equals.
	 */
	public static <K,V> boolean containsEntry(Map<K, V> map, K key, V value) {
		final V valueForKey = map.get(key);
		if (value == null) {
			return valueForKey == null && map.containsKey(key);
		}
		return valueForKey != null && (value == valueForKey || value.equals(valueForKey));
	}
	
	/**
	 * Returns the key unchanged when the pair is present; otherwise throws
	 * IllegalArgumentException with no message.
	 */
	public static <K,V> K checkedKey(Map<K, V> map, K key, V value) throws IllegalArgumentException {
		if (BidiMapUtils.<K,V>containsEntry(map, key, value)) {
			return key;
		}
		throw new IllegalArgumentException();
	}
	
	
	/**
	 * Uses the same matching rule as containsEntry, and changes the map only when it returns true.
	 */
	public static <K,V> boolean removeEntry(Map<K, V> map, K key, V value) {
		V v = map.get(key);
		if (value == null) {
			if (v == null && 
					map.containsKey(key)) {
				map.remove(key);
				return true;
			}
		} else if (v != null && (value == v || value.equals(v))) {
			map.remove(key);
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the entry for the specified key, <i>or null</i> if the key is not present.
	 * 
	 * @return the entry for the specified key, <i>or null</i> if the key is not present
	 */
	public static <K,V> Map.Entry<K,V> getEntry(Map<K,V> map, K key) {
		if (map.containsKey(key)) {
			return new KeyEntry<K, V>(map, key);
		}
		return null;
	}
	
	/**
	 * Unlike getEntry, there is no presence check: getValue on a missing key returns whatever
	 * map.get gives, and setValue adds the key.
	 */
	public static <K,V> Map.Entry<K,V> lazyEntry(Map<K,V> map, K key) {
		return new KeyEntry<K, V>(map, key);
	}
	
	public static <K,V> Map.Entry<K,V> simpleEntry(K key, V value) {
		return new BasicEntry<K, V>(key, value);
	}
	
	private static class KeyEntry<K,V> extends AbstractKeyEntry<K, V> {
		private final Map<K,V> map;
		
		public KeyEntry(Map<K, V> map, K key) {
			super(key);
			this.map = map;
		}
		
		@Override
		public V getValue() {
			return this.map.get(key);
		}
		
		@Override
		public V setValue(V newV) {
			return this.map.put(key, newV);
		}
	}
}
