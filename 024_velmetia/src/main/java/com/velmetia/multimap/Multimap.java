/*
 * A Map from each key to a collection of values, also viewable as flattened values and key-value
 * entries.
 */
package com.velmetia.multimap;

import java.util.Collection;
import java.util.Map;

public interface Multimap<K, V, C extends Collection<V>> extends Map<K, C> {

	Collection<V> valueCollection();

	Collection<Entry<K, V>> entryCollection();

}
