/*
 * Wraps an empty Map so that put, remove and clear each call a prepare hook, change the backing
 * map, and then call the matching after hook with the prepare result. Reads, equals and hashCode
 * go straight to the backing map. The entry-set view sends its adds, removes and clears into the
 * same hooks, so changes made through it are reported too.
 */
package com.velmetia.collect;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

public abstract class HookedMap<K,V> extends AbstractMap<K,V> {
  protected final Map<K,V> map;

  private class HookedEntrySet extends AbstractSet2 {
    public HookedEntrySet(Set<Map.Entry<K, V>> set) {
      super(set);
    }

    @Override
    protected void clearCollection(Object p) {
      HookedMap.this.clearMap(p);
    }

    /**
     * Reads the key's current value before the put so restoreEntry can report it as the old value:
     * adding entry k=2 while k maps to 1 gives afterPut(k, 2, 1, ...).
     */
    protected Object captureEntry(Map.Entry<K, V> e) {
      Object p1 = HookedMap.this.map.get(e.getKey());
      Object p2 = HookedMap.this.preparePut(e.getKey(), e.getValue());
      return new Pair(p1, p2);
    }

    protected void restoreEntry(Map.Entry<K, V> e, boolean b, Object p) {
      Pair pp = (Pair)p;
      HookedMap.this.afterPut(e.getKey(), e.getValue(), (V)pp.first, pp.second);
    }

    @Override
    protected Object prepareClear() {
      return HookedMap.this.prepareClear();
    }

    @Override
    protected void finishClear(Object p) {
      HookedMap.this.afterClear(p);
    }

    @Override
    protected Object prepareRemove(Object o) {
      if (o instanceof Map.Entry) {
        Map.Entry e = (Map.Entry)o;
        return HookedMap.this.prepareRemove(e.getKey());
      }
      // Objects that are not entries get no remove hook state.
      return null;
    }

    @Override
    protected void afterRemove(Object o, boolean b, Object p) {
      // A successful removal reports the entry's value as the old value, a failed removal of an
      // entry reports null, and any other object gets no hook call.
      if (b) {
        Map.Entry e = (Map.Entry)o;
        HookedMap.this.afterRemove(e.getKey(), (V)e.getValue(), p);
      } else if (o instanceof Map.Entry) {
        Map.Entry e = (Map.Entry)o;
        HookedMap.this.afterRemove(e.getKey(), null, p);
      }
    }

    @Override
    protected Object prepareAdd(Object o) {
      return captureEntry((Map.Entry<K,V>)o);
    }

    @Override
    protected void afterAdd(Object o, boolean b, Object p) {
      restoreEntry((Map.Entry<K,V>)o, b, p);
    }

  }

  public HookedMap(Map<K, V> map) {
    // Only a non-null, empty map is accepted; any other map makes this throw.
    if (map == null) throw new NullPointerException();
    if (!map.isEmpty()) throw new IllegalArgumentException();
    this.map = map;
  }

  @Override
  public void clear() {
    final Object p = prepareClear();
    clearMap(p);
    afterClear(p);
  }

  protected void clearMap(Object p) {
    map.clear();
  }

  protected abstract Object prepareClear();

  protected abstract void afterClear(Object p);

  @Override
  public boolean containsKey(Object o) {
    return map.containsKey(o);
  }

  @Override
  public boolean containsValue(Object o) {
    return map.containsValue(o);
  }

  @Override
  public Set<Map.Entry<K, V>> entrySet() {
    return new HookedEntrySet(map.entrySet());
  }

  @Override
  public boolean equals(Object o) {
    return map.equals(o);
  }

  @Override
  public V get(Object o) {
    return map.get(o);
  }

  @Override
  public int hashCode() {
    return map.hashCode();
  }

  @Override
  public boolean isEmpty() {
    return map.isEmpty();
  }

  @Override
  public V put(K key, V value) {
    final Object p = preparePut(key, value);
    // afterPut receives the replaced value as oldV, or null if the key had no value.
    final V r = putInMap(key, value, p);
    afterPut(key, value, r, p);
    return r;
  }

  protected V putInMap(K key, V value, Object p) {
    return map.put(key, value);
  }

  protected abstract void afterPut(K key, V value, V oldV, Object p);

  protected abstract Object preparePut(K key, V value);
  
  @Override
  public V remove(Object key) {
    final Object p = prepareRemove(key);
    // afterRemove gets the removed value, or null if the key was absent.
    final Object r = doRemove(key, p);
    afterRemove(key, (V)r, p);
    return (V)r;
  }
  
  protected V doRemove(Object key, Object hookState) {
    return map.remove(key);
  }
  

  protected abstract Object prepareRemove(Object key);

  protected abstract void afterRemove(Object key, V oldV, Object hookState);

  @Override
  public int size() {
    return map.size();
  }

  

}
