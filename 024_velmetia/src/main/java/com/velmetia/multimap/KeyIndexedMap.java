/*
 * Wraps a Map so each value sits under the key its KeyExtractor derives from it. put rejects a key
 * that differs from the extracted one, putAll goes through put, and replaceValue re-files a value
 * after its key changes. values() returns a ValueSet view over the same map: adding through it
 * files the value under its extracted key, while contains and remove first check that the value
 * stored under that key equals the argument. The other Map methods delegate straight to the
 * backing map.
 */
package com.velmetia.multimap;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Keyed Index provides key-based functions above a map, deriving each value's key with a key extractor

 * @param <K> key (selection)
 * @param <V> value (wrapper)
 */
public class KeyIndexedMap<K,V>  implements KeyedMap<K, V> {
	final Map<K, V> map;
	final KeyExtractor<? extends K> keyExtractor;

	
	public KeyIndexedMap(KeyExtractor<? extends K> keyExtractor) {
		this(new LinkedHashMap<K,V>(), keyExtractor);
	}

	public KeyIndexedMap(Map<K, V> map, KeyExtractor<? extends K> keyExtractor) {
		if (map == null || keyExtractor == null) {
			throw new NullPointerException();
		}
		this.map = map;
		this.keyExtractor = keyExtractor;
	}
	
	public final KeyExtractor<? extends K> getKeyExtractor() {
		return keyExtractor;
	}
	
	/**
	 * 
	 * @param oldKey old key
	 * @param newValue V
	 */
	public V replaceValue(K oldKey, V newValue) {
		K newKey = keyExtractor.getKey(newValue);
		// Keys are compared by identity, then equals. For example, with old key "a" and new key
		// "b", the value is moved from "a" to "b" and whatever "b" held before is returned. An
		// unchanged key returns newValue and leaves the map untouched.
		if (oldKey!=newKey && (oldKey==null || !oldKey.equals(newKey))) {
			// Identity check: newValue must be the very object stored under oldKey, or
			// IllegalArgumentException is thrown before anything is removed.
			if (newValue!=map.get(oldKey)) {
				throw new IllegalArgumentException();
			}
			map.remove(oldKey);
			return map.put(newKey, newValue);
		} else {
			return newValue;
		}
	}
	public void clear() {
		map.clear();
	}
	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	public boolean containsValue(Object value) {
		return matchesValue(map, keyExtractor, value);
	}
	
	/**
	 * An extractor that throws a RuntimeException counts as no match. For a null value, the result
	 * is true only when the key is present and mapped to null; an absent key also gives null from
	 * get, hence the extra containsKey check.
	 */
	public static <K,V>  boolean matchesValue(Map<K,V> map, KeyExtractor<? extends K> keyExtractor, Object value) {
		K key;
		try {
			key =keyExtractor.getKey(value); 
		} catch (RuntimeException e) {
			return false;
		}
		if (value!=null) {
			if (!value.equals(map.get(key))) {
				return false;
			} else {
				return true;
			}
		} else if (map.get(key)!=null || !map.containsKey(key)) {
				return false;
		} else { 	// passed key check + head is null 
				return true;
			}			
	}
	public Set<Map.Entry<K, V>> entrySet() {
		return map.entrySet();
	}
	public boolean equals(Object o) {
		return map.equals(o);
	}

	public V get(Object key) {
		return map.get(key);
	}

	public int hashCode() {
		return map.hashCode();
	}

	public boolean isEmpty() {
		return map.isEmpty();
	}

	public Set<K> keySet() {
		return map.keySet();
	}

	public V put(K key, V value) {
		// For example, put("x", v) where v's extracted key is "y" throws, and the map is left
		// unchanged.
		if (!nullSafeEquals(key, keyExtractor.getKey(value))) {
			throw new IllegalArgumentException(
					"Wrong key for value (You could use values ().add(value) instead)");
		} else {
			return map.put(key, value);
		}
	}

	public void putAll(Map<? extends K, ? extends V> t) {
		for (Map.Entry<? extends K, ? extends V> entry : t.entrySet()) {
			put(entry.getKey(), entry.getValue());
		}
	}

	public V remove(Object key) {
		return map.remove(key);
	}

	public int size() {
		return map.size();
	}

	private transient Set<V>	values;

	/**
	 * Returns a cached view of the values.
	 */
	public Set<V> values() {
		return values != null ? values : (values = createValuesSet());
	}
	
	protected Set<V> createValuesSet() {
		return new ValueSet<K,V>(map, keyExtractor);
	}
	
	public static class ValueSet<K,V> extends AbstractSet<V> {
		final Collection<V> values;
		final Map<K,V> map;
		final KeyExtractor<? extends K> keyExtractor;
		
		/**
		 * Creates a value set over the values of the map
		 * @param map backing map
		 * @param keyExtractor extracts the key for this collection
		 */
		public ValueSet(Map<K,V> map, KeyExtractor<? extends K> keyExtractor) {
			this.map = map;
			this.keyExtractor = keyExtractor;
			values = map.values();
		}
		
		public ValueSet(Map<K,V> map, KeyExtractor<? extends K> keyExtractor, Collection<V> values) {
			this.map = map;
			this.keyExtractor = keyExtractor;
			this.values = values;
		}
		
		public boolean add(V value) {
			// Returns false only when an equal value was already stored under that key. A
			// different value under the same key is silently replaced, and the result is true.
			return !nullSafeEquals(value, map.put(keyExtractor.getKey(value), value));
		}

		public void clear() {
			// With the two-argument constructor, values is map.values(), so clear, size and
			// iterator removal act on the backing map itself.
			values.clear();
		}
		
		public boolean contains(Object o) {
			return matchesValue(map, keyExtractor, o);
		}

		public boolean equals(Object object) {
			return super.equals(object);
		}

		public int hashCode() {
			return super.hashCode();
		}

		public boolean isEmpty() {
			return values.isEmpty();
		}

		public Iterator<V> iterator() {
			return values.iterator();
		}

		public boolean remove(Object o) {
			Object keyVal;
			try {
				keyVal = keyExtractor.getKey(o);
			} catch (RuntimeException e) {
				return false;
			}
			// Uses the same matching rules as matchesValue, so only an equal value stored under
			// its own extracted key is removed.
			if (o!=null) {
				if (!o.equals(map.get(keyVal))) {
					return false;
				} else {
					map.remove(keyVal);
					return true;
				}
			} else if (map.get(keyVal)!=null || !map.containsKey(keyVal)) {
					return false;
			} else { 	// passed key check + head is null 
				map.remove(keyVal);				
				return true;
			}			
		}

		public int size() {
			return values.size();
		}

		public Object[] toArray() {
			return values.toArray();
		}

		public <T> T[] toArray(T[] a) {
			return values.toArray(a);
		}
	}
	
	public Iterator<V> iterator() {
		return values().iterator();
	}
	
	static boolean nullSafeEquals(Object o1, Object o2) {
		if (o1!=o2 && (o1==null || !o1.equals(o2))) { // includes null==null
				return false;
		}
		return true;
	}
}
