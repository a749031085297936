/*
 * A read-only Map.Entry whose key is a fixed int index and whose value comes from the subclass;
 * setValue always throws UnsupportedOperationException. hashCode is index XOR value hash (zero for
 * null), matching Integer key hashing, so these entries can equal any Map.Entry with the same
 * Integer key and an equal value.
 */
package com.velmetia.multimap;

import java.util.Map;

/**
 * An implementation of IndexedEntry that has an abstract getValue method. That is all that is expected to be
 * provided.
 * 
 * @param <V>
 */
public abstract class AbstractIndexedEntry<V> implements IndexedEntry<V> {
	protected final int index;
	
	protected AbstractIndexedEntry(int index) {
		this.index = index;
	}
	public int getIndex() {
		return index;
	}
	public Integer getKey() {
		return index;
	}

	public abstract V getValue();

	public V setValue(V value) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public int hashCode() {
		Object o = getValue();
		return index ^ (o==null ? 0 : o.hashCode());
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean equals(Object other) {
		if (other == null) {
			return false;
		}
		if (other == this) {
			return true;
		}
		if (other instanceof Map.Entry<?, ?>) {
			Map.Entry other2 = (Map.Entry) other;
			Object value = getValue();
			Object otherKey = other2.getKey();
 
			 // The index is boxed to Integer here, so an entry keyed by Long 3L never equals index
			 // 3.
			 if (otherKey != null && otherKey.equals(index) &&
					(value == null ? other2.getValue() == null
							: value.equals(other2.getValue()))) {
				 return true;
			 }
			 return false;
		}
		
		return false;
	}
}
