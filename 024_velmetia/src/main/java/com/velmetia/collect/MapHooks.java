/*
 * Callbacks around map puts, removals and clears, each given the map; every prepare method returns
 * a state object that the matching after method receives as prep.
 */
package com.velmetia.collect;

import java.util.Map;

public interface MapHooks<K,V> {
  void afterPut(Map<? extends K, ? extends V> map, K key, V oldV, V newV, Object prep);

  Object prepareRemove(Map<? extends K, ? extends V> map, Object key);

  void afterRemove(Map<? extends K, ? extends V> map, Object key, V oldV, Object prep);

  Object preparePut(Map<? extends K, ? extends V> map, K key, V newValue);

  void afterClear(Map<? extends K, ? extends V> map, Object prep);

  Object prepareClear(Map<? extends K, ? extends V> map);
}
