package com.velmetia.bidimap;

/**
 * An Iterable whose values are keyed.
 *
 * @param <K> - the key type
 * @param <V> - the value type
 */
public interface KeyedValues<K, V> extends Iterable<V> {


	/**
	 * Stores a value under the supplied key.
	 * 
	 * @param key
	 *            - the key assigned to the val
	 * @param val
	 *            - the val to store
	 * @return the prior val
	 */
	V putValue(K key, V val);


	/**
	 * @return the lookup of keys by value
	 */
	KeyLookup<? extends K> keyLookup();

	/**
	 * Reverse lookup from value to key. A null result means no key, so a key that is itself null
	 * cannot be told apart from absence.
	 */
	interface KeyLookup<K> {

		/**
		 * Lookup the key of a value in the collection.
		 * 
		 * @param val
		 * @return the key belonging to val, or null
		 */
		K lookup(final Object val);
	}

}
