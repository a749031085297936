/*
 * Stores each non-null value behind a weak reference, so a value can be reclaimed while its key
 * still stays in the backing map given to the constructor. Put wraps values in KeyedWeakReference
 * objects registered on one shared queue, and get and remove unwrap them. Once the collector
 * clears a value, its reference is enqueued, and drainClearedKeys turns those queued references
 * back into their keys. The backing map is shared state: every query method delegates to it
 * directly.
 */
package com.velmetia.obf.pg;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ReferenceValueMap<K, V> implements Map<K, V> {

   /**
    * Holds a strong copy of the value alongside the soft reference, so equals and hashCode keep
    * working whatever the collector does; containsValue uses it as a probe, and a Reference
    * argument is unwrapped before comparing.
    */
   static class SoftValueProbe<V> extends SoftReference<V> {
      final Object referent;

      public SoftValueProbe(V referent) {
         super(referent);
         this.referent = referent;
      }

      @Override public boolean equals(Object obj) {
         if (obj instanceof Reference) obj = ((Reference)obj).get();
         if (referent == null || obj == null) return false;
         return referent.equals(obj);
      }

      @Override public int hashCode() {
         return referent.hashCode();
      }
   }

   /**
    * The hash is taken from the value at construction, so it stays stable after the referent is
    * cleared, and id carries the key back out through the queue.
    */
   static class KeyedWeakReference<IdType,V> extends WeakReference<V> {
      final int hashCode;
      final IdType id;

      public KeyedWeakReference(V referent, ReferenceQueue<V> q, IdType id) {
         super(referent, q);
         this.hashCode = referent.hashCode();
         this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override public boolean equals(Object obj) {
         if (obj==this) return true;
         V reft = this.get();
         if (obj instanceof Reference) obj = ((Reference)obj).get();
         // A cleared reference is then equal only to itself, through the identity check above.
         if (reft == null || obj == null) return false;
         return reft.equals(obj);
      }
      @Override public int hashCode() { return hashCode; }
   }

   /**
    * Every reference created by put registers here, so polled entries are always
    * KeyedWeakReference.
    */
   final ReferenceQueue<V> queue = new ReferenceQueue<V>();
   Map<K,Reference<V>> map;

   @SuppressWarnings("unused")
   public ReferenceValueMap(Map<K,Reference<V>> m) {
      if (m == null) throw new NullPointerException();
      map = m;
   }

   public void clear() {
      map.clear();
   }

   public boolean containsKey(Object obj) {
      return map.containsKey(obj);
   }

   @SuppressWarnings("unchecked")
   public boolean containsValue(Object v) {
      return v == null ? map.containsValue(null) : map.containsValue(new SoftValueProbe(v));
   }

   public Set<Entry<K,V>> entrySet() {
      throw new UnsupportedOperationException("not implemented");
   }

   @SuppressWarnings({"unchecked", "unused"})
   public V get(Object k) {
      Reference<V> t = map.get(k);
      // Returns null alike for an absent key, a key mapped to null, and a value already collected.
      if (t != null) return t.get();
      return null;
   }

   public Reference<V> getReference(Object k) {
      return map.get(k);
   }

   public boolean isEmpty() {
      return map.isEmpty();
   }

   public Set<K> keySet() {
      return map.keySet();
   }

   @SuppressWarnings({"unchecked","unused"})
   public V put(K key, V val) {
      V curval = get(key);
      // A null put on a key that already holds null, or a value already collected, changes nothing
      // and returns null.
      if (curval == null && val == null) {
         if (containsKey(key)) return null;
      } else if (curval != null && curval.equals(val)) {
         // An equal live value is kept as it is, so its reference and queue registration stay
         // unchanged.
         return val;
      }
      Reference<V> p = map.put(key, val==null? null: new KeyedWeakReference<K, V>(val, queue, key));
      if (p != null) return p.get();
      return null;
   }

   public void putAll(Map<? extends K, ? extends V> m) {
      for (Entry<? extends K,? extends V> entry : m.entrySet()) {
         put(entry.getKey(), entry.getValue());
      }
   }

   public V remove(Object k){
      Reference<V> p = map.remove(k);
      if (p != null) return p.get();
      return null;
   }

   public int size() {
      return map.size();
   }

   // Drains the reference queue and returns the keys whose values were reclaimed
   public Set<K> drainClearedKeys() {
      Set<K> ret = new HashSet<K>();
      // The poll does not block, so the loop stops as soon as the queue is empty.
      for (Reference<? extends V> next = queue.poll(); next != null; next = queue.poll()) {
         @SuppressWarnings("unchecked")
         KeyedWeakReference<K,? extends V> disposedRef = (KeyedWeakReference<K,? extends V>)next;
         // Only the key is collected; its map entry stays in place until the caller removes it.
         ret.add(disposedRef.id);
      }
      return ret;
   }

   @Override public Collection<V> values() {
      return new WeakCollection<V>(map.values());
   }

   @Override public String toString() {
      return map.toString();
   }

}
