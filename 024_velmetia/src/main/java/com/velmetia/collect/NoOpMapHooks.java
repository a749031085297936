/*
 * Multimap hooks that do nothing: every prepare method returns null and every after method is
 * empty, so subclasses override only the hooks they need. The nested list variant adds the same
 * empty behavior for index-based inserts, deletes and sets.
 */
package com.velmetia.collect;

import com.velmetia.multimap.Multimap;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class NoOpMapHooks<K,V,C extends Collection<V>> implements MultimapDecoratorFunction<K,V,C> {

  /**
   * Index-aware variant for multimaps with list values; its prepare methods also return null.
   */
  public static class NoOpListMapHooks<K,V,C extends List<V>>
      extends NoOpMapHooks<K,V,C>
      implements MultimapDecoratorFunction.ListMutationHooks<K,V,C> {

    @Override
    public void afterInsertAt(Multimap<? extends K, ? extends V, ? extends C> outer, K key, int i, V value, Object hookState) {
    }

    @Override
    public void afterDeleteAt(Multimap<? extends K, ? extends V, ? extends C> outer, K key, int i, V value, Object hookState) {
    }

    @Override
    public void afterSetAt(Multimap<? extends K, ? extends V, ? extends C> outer, K key, int i, V newValue, V oldValue, Object hookState) {
    }

    @Override
    public Object prepareInsertAt(Multimap<? extends K, ? extends V, ? extends C> outer, K key, int i, V value) {
      return null;
    }

    @Override
    public Object prepareDeleteAt(Multimap<? extends K, ? extends V, ? extends C> outer, K key, int i, V value) {
      return null;
    }
    
    @Override
    public Object prepareSetAt(Multimap<? extends K, ? extends V, ? extends C> outer, K key, int i, V value) {
      return null;
    }
  }

  @Override
  public void afterInsert(Multimap q, Object key, Object value, boolean insertResult, Object hookState) {
  }

  @Override
  public void afterDelete(Multimap q, Object key, Object value, boolean deleteResult, Object hookState) {
  }

  @Override
  public Object prepareInsert(Multimap q, Object key, Object value) {
    return null;
  }

  @Override
  public Object prepareDelete(Multimap q, Object key, Object value) {
    return null;
  }

  @Override
  public void afterClear(Map map, Object hookState) {
  }

  @Override
  public void afterPut(Map<? extends K, ? extends C> map, K key, C oldValues, C newValues, Object hookState) {
  }

  /**
   * Reached from afterRemove, so overriding this also sees removals.
   */
  public void afterAppend(Map<? extends K, ? extends C> map, Object key, C values, Object hookState) {
  }

  @Override
  public Object prepareClear(Map map) {
    return null;
  }

  /**
   * preparePut delegates here, so this null is the state every put receives unless it is
   * overridden.
   */
  public Object prepareAppendValues(Map<? extends K, ? extends C> map, K key, C values) {
    return null;
  }

  @Override
  public Object prepareRemove(Map map, Object key) {
    return null;
  }

  @Override
  public Object preparePut(Map<? extends K, ? extends C> map, K key, C values) {
    // A subclass that overrides prepareAppendValues therefore changes the state that every put
    // receives.
    return prepareAppendValues(map, key, values);
  }

  @Override
  public void afterRemove(Map<? extends K, ? extends C> map, Object key, C values, Object hookState) {
    // Removals are passed to afterAppend with the same values and state, so an afterAppend
    // override runs for both puts and removals.
    afterAppend(map,  key, values, hookState);

  }
}
