/*
 * A Map in which each value's key is computed from the value by a KeyLookup, with every Map call
 * delegated to one backing map (an insertion-ordered LinkedHashMap by default). put rejects a key
 * that differs from the computed one. The value-set view adds a value by computing its key, and
 * contains and remove on values also go through the lookup, so each test is one map get rather
 * than a scan. The value set is built lazily once, cached, and writes through to the backing map.
 */
package com.velmetia.bidimap;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class DefaultBidiMap<K,V> implements ValueSetMap<K,V> {
	
	/**
	 * Backing store shared with the value-set view; the constructor guarantees it is non-null.
	 */
	final Map<K,V> map;
	final KeyedValues.KeyLookup<? extends K> keyTransformer;
	
	public DefaultBidiMap(KeyedValues.KeyLookup<? extends K> keyTransformer) {
		this(new LinkedHashMap<K, V>(), keyTransformer);
	}
	
	/**
	 * The given map is used as is, not copied, so changes made to it elsewhere show through.
	 */
	public DefaultBidiMap(Map<K, V> map, KeyedValues.KeyLookup<? extends K> keyTransformer) {
		if (map == null || keyTransformer == null) {
			throw new NullPointerException();
		}
		this.map = map;
		this.keyTransformer = keyTransformer;
	}
	
	@Override
	public final KeyedValues.KeyLookup<? extends K> keyLookup() {
		return keyTransformer;
	}
	
	@Override
	public V putValue(K key, V value) {
		K newKey = keyTransformer.lookup(value);
		if (key != newKey && (key == null || !key.equals(newKey))) {
			// the key derived from the value has changed: move the value to its new key
			V oldValue = map.get(key);
			if (value == oldValue) {
				map.remove(key);
				return map.put(newKey, value);
			}
			throw new IllegalArgumentException();
		}
		return value;
	}
	
	@Override
	public void clear() {
		this.map.clear();
	}
	
	@Override
	public boolean containsKey(Object key) {
		return this.map.containsKey(key);
	}
	
	@Override
	public boolean containsValue(Object value) {
		return containsMappedValue(this.map, keyTransformer, value);
	}

	/**
	 * Any RuntimeException thrown by the lookup, for a value it cannot handle, means false. A
	 * non-null value must equal the value stored at its computed key. A null value matches only
	 * when its computed key is present and mapped to null.
	 */
	public static <K,V> boolean containsMappedValue(Map<K, V> map, KeyedValues.KeyLookup<? extends K> keyTransformer, Object value) {
		K fromValue;
		try {
			fromValue = keyTransformer.lookup(value);
		} catch (RuntimeException e) {
			return false;
		}
		if (value != null) {
			return value.equals(map.get(fromValue));
		}
		
		// value is null AND containsKey
		return map.get(fromValue) == null && map.containsKey(fromValue); 
	}
	
	@Override
	public Set<Entry<K, V>> entrySet() {
		return this.map.entrySet();
	}
	
	/**
	 * equals and hashCode follow the backing map, so this compares equal to any map with the same
	 * entries.
	 */
	@Override
	public boolean equals(Object o) {
		return this.map.equals(o);
	}
	
	@Override
	public V get(Object key) {
		return this.map.get(key);
	}
	
	@Override
	public int hashCode() {
		return this.map.hashCode();
	}
	
	@Override
	public boolean isEmpty() {
		return this.map.isEmpty();
	}
	
	@Override
	public Set<K> keySet() {
		return this.map.keySet();
	}
	
	@Override
	public V put(K key, V value) {
		// The key is computed from the value and compared null-safely. On a mismatch the exception
		// is thrown before the map is changed.
		K keyForValue = keyTransformer.lookup(value);
		if (!equalsNullSafe(key, keyForValue)) {
			throw new IllegalArgumentException("Wrong key for value (You could use values ().add(value) instead)");
		}
		return this.map.put(key, value);
	}
	
	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		// Each entry goes through put, so one wrong key throws partway through and leaves the
		// earlier entries stored.
		for (Entry<? extends K, ? extends V> e : m.entrySet())
			put(e.getKey(), e.getValue());
	}
	
	@Override
	public V remove(Object key) {
		return this.map.remove(key);
	}
	
	@Override
	public int size() {
		return this.map.size();
	}
	
	/**
	 * Built on the first valueSet call and reused afterwards; transient, so it is not serialized.
	 */
	private transient Set<V> valueSet;
	
	@Override
	public Set<V> valueSet() {
		Set<V> vs;
		if (valueSet != null) {
			vs = valueSet;
		} else {
			valueSet = vs = createValueSet();
		}
		return vs;
	}

	/**
	 * Hook for subclasses to supply another view type; valueSet calls it once.
	 */
	protected Set<V> createValueSet() {
		return new ValueSet<K, V>(this.map, this.keyTransformer);
	}
	
	/**
	 * Iterates values in the backing map's order.
	 */
	@Override
	public Iterator<V> iterator() {
		return valueSet().iterator();
	}
	
	/**
	 * The identity test comes first, so two nulls count as equal.
	 */
	static boolean equalsNullSafe(Object key, Object keyForValue) {
		return key == keyForValue || (key != null && key.equals(keyForValue));
	}
	
	@Override
	public Collection<V> values() {
		return valueSet();
	}
	
	
	
	/**
	 * Set view of the values of a map whose keys are derived from the values.
	 */
	public static class ValueSet<K, V> extends AbstractSet<V> {
		/**
		 * Used for iteration, size, emptiness, clear and toArray; the two-argument constructor
		 * sets it to map.values(), so clearing it clears the backing map.
		 */
		final Collection<V> values;
		final Map<K, V> map;
		final KeyedValues.KeyLookup<? extends K> keyTransformer;
		
		public ValueSet(Map<K, V> map, KeyedValues.KeyLookup<? extends K> keyTransformer, Collection<V> values) {
			this.map = map;
			this.keyTransformer = keyTransformer;
			this.values = values;
		}
		
		public ValueSet(Map<K, V> map, KeyedValues.KeyLookup<? extends K> keyTransformer) {
			this.map = map;
			this.keyTransformer = keyTransformer;
			this.values = map.values();
		}
		
		@Override
		public boolean add(V v) {
			K k = keyTransformer.lookup(v);
			V old = map.put(k, v);
			if (equalsNullSafe(v, old)) {
				return false;
			} else {
				return true;
			}
		}
		
		@Override
		public void clear() {
			this.values.clear();
		}
		
		@Override
		public boolean contains(Object o) {
			return containsMappedValue(this.map, this.keyTransformer, o);
		}
		
		@Override
		public boolean equals(Object o) {
			return super.equals(o);
		}
		
		@Override
		public int hashCode() {
			return super.hashCode();
		}
		
		@Override
		public boolean isEmpty() {
			return this.values.isEmpty();
		}
		
		@Override
		public Iterator<V> iterator() {
			return values.iterator();
		}
		
		@Override
		public boolean remove(Object o) {
			K fromValue;
			try {
				fromValue = keyTransformer.lookup(o);
			} catch (RuntimeException e) {
				return false;
			}
			if (o != null) {				
				if (o.equals(this.map.get(fromValue))) {
					map.remove(fromValue);
					return true;
				}
				return false;
			}
			
			// value is null AND containsKey
			if (map.get(fromValue) == null && map.containsKey(fromValue)) {
				map.remove(fromValue);
				return true;
			}
			return false;
		}
		
		@Override
		public int size() {
			return this.values.size();
		}
		
		@Override
		public Object[] toArray() {
			return this.values.toArray();
		}
		
		@Override
		public <T> T[] toArray(T[] a) {
			return this.values.toArray(a);
		}	
	}
}
