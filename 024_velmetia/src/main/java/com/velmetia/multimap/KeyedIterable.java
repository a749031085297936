package com.velmetia.multimap;

/**
 * KeyedIterable provides a getKeyExtractor method that derives the key of each value.
 *
 * @param <K> selection/key*
 * @param <V> value (wrapper)
 */
public interface KeyedIterable<K, V> extends Iterable<V>{
	/**
	 * Extracts the key of a value.
	 * 
	 * @param <K> key type
	 */
	public interface KeyExtractor<K> {

		/**
		 * Takes Object so any candidate can be tested; KeyIndexedMap treats a RuntimeException
		 * from it as not contained.
		 */
		public K getKey(Object o);
	}
	
	public KeyExtractor<? extends K> getKeyExtractor();
	
	/**
	 * Re-registers a value whose key may have changed from oldKey.
	 * 
	 * @param oldKey key the value was stored under
	 * @param newValue V
	 * @return the previous value under the new key, or newValue if the key did not change
	 */
	V replaceValue(K oldKey, V newValue);
}
