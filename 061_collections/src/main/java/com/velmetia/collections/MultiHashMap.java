/*
 * Stores any number of values under each key in a chained hash table. Each bucket holds a singly
 * linked chain of key nodes, and each key node is itself the first link of that key's value list.
 * Adding, removing and looking up all hash the key, mask the hash to a bucket and walk that
 * bucket's chain, comparing with the key equator or by reference. A null key always lives in
 * bucket 0 with hash 0. The mutators keep keyCount, valueCount and modCount in step, and modCount
 * lets the key and value iterators throw ConcurrentModificationException after changes made
 * outside them.
 */
package com.velmetia.collections;

import java.util.AbstractSet;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

import com.velmetia.obf.pg.Equator;

/**
 * Hash map holding several values per key. Keys and values are compared by
 * identity unless an {@link Equator} is supplied.
 */
public class MultiHashMap<K, V> implements Cloneable
{
   final static int DEFAULT_CAPACITY = 16;
   final static int MAXIMUM_CAPACITY = 1 << 30;
   final static float DEFAULT_LOAD_FACTOR = 0.75f;

   /**
    * The length is always a power of two, because the constructors round up and resize doubles it.
    * That lets indexFor mask the hash instead of taking a remainder.
    */
   transient KeyNode[] table;
   /**
    * Counts distinct keys, one per key node in the bucket chains.
    */
   transient int keyCount;
   /**
    * Counts all values across all keys; size() reports this number.
    */
   transient int valueCount;
   /**
    * A new key is added and the table doubles when keyCount already equals or exceeds this value.
    * It is capacity times loadFactor, truncated, or Integer.MAX_VALUE once the table is at
    * MAXIMUM_CAPACITY.
    */
   int threshold;
   final float loadFactor;
   /**
    * Raised on each add, each successful removal and each clear. Iterators record it and compare
    * it against their snapshot.
    */
   transient int modCount;
   /**
    * When null, keys are compared by reference and hashed with their own hashCode;
    * valueEquivalence works the same way for values.
    */
   final Equator<K> keyEquivalence;
   final Equator<V> valueEquivalence;

   public MultiHashMap(int initialCapacity, float loadFactor)
   {
      this(null, null, initialCapacity, loadFactor);
   }

   public MultiHashMap(Equator<K> keyEquivalence, Equator<V> valueEquivalence, int initialCapacity, float loadFactor)
   {
      if (initialCapacity < 0)
         throw new IllegalArgumentException("Illegal initial capacity: " + initialCapacity);
      if (initialCapacity > MAXIMUM_CAPACITY)
         initialCapacity = MAXIMUM_CAPACITY;
      if (loadFactor <= 0 || Float.isNaN(loadFactor))
         throw new IllegalArgumentException("Illegal load factor: " + loadFactor);
      // The capacity is rounded up to a power of two. An initialCapacity of 20 gives 32 buckets
      // and, at a load factor of 0.75, a threshold of 24. An initialCapacity of 0 gives one bucket
      // and a threshold of 0, so the very first key doubles the table.
      int capacity = 1;
      while (capacity < initialCapacity)
         capacity <<= 1;
      this.loadFactor = loadFactor;
      threshold = (int) (capacity * loadFactor);
      table = new KeyNode[capacity];
      this.keyEquivalence = keyEquivalence;
      this.valueEquivalence = valueEquivalence;
      init();
   }

   public MultiHashMap(Equator<K> keyEquivalence, Equator<V> valueEquivalence, int initialCapacity)
   {
      this(keyEquivalence, valueEquivalence, initialCapacity, DEFAULT_LOAD_FACTOR);
   }

   public MultiHashMap(int initialCapacity)
   {
      this(null, null, initialCapacity, DEFAULT_LOAD_FACTOR);
   }

   public MultiHashMap()
   {
      this(null, null);
   }

   public MultiHashMap(Equator<K> keyEquivalence, Equator<V> valueEquivalence)
   {
      // The default 16 buckets at 0.75 give a threshold of 12.
      this.loadFactor = DEFAULT_LOAD_FACTOR;
      threshold = (int) (DEFAULT_CAPACITY * DEFAULT_LOAD_FACTOR);
      table = new KeyNode[DEFAULT_CAPACITY];
      this.keyEquivalence = keyEquivalence;
      this.valueEquivalence = valueEquivalence;
      init();
   }

   private void init()
   {
   }

   /**
    * Folds the high bits into the low bits, because indexFor keeps only the low bits; otherwise
    * hash codes that differ only in their high bits would share a bucket. Null keys never reach
    * this method, since callers route them to hash 0.
    */
   private static <K> int hash(K x, Equator<? super K> keyEquivalence)
   {
      int h = keyEquivalence != null ? keyEquivalence.hashCode(x) : x.hashCode();
      h ^= (h >>> 20) ^ (h >>> 12);
      return h ^ (h >>> 7) ^ (h >>> 4);
   }

   /**
    * For example, hash 45 with 16 buckets gives 45 & 15 = 13.
    */
   static int indexFor(int h, int length)
   {
      return h & (length - 1);
   }

   /**
    * Counts values, not keys, so a key holding three values adds three.
    */
   public int size()
   {
      return valueCount;
   }

   public int size(K key)
   {
      KeyNode e = (key == null ? findNullKeyNode() : findNode(key));
      // Returns 0 when the key is absent, because every stored key node has a count of at least
      // one.
      return e != null ? e.count : 0;
   }

   public boolean isEmpty()
   {
      // This is zero exactly when valueCount is zero, because removing a key's last value also
      // unlinks its key node.
      return keyCount == 0;
   }

   /**
    * Returns null rather than an empty iterator when the key is absent. Values come out newest
    * first, because appendValue keeps the latest value in the head node.
    */
   public Iterator<V> valuesFor(K key)
   {
      if (key == null)
         return valuesForNullKey();
      Equator<? super K> keyEquivalence = this.keyEquivalence;
      int hash = hash(key, keyEquivalence);
      for (KeyNode<K, V> e = table[indexFor(hash, table.length)]; e != null; e = e.next2)
         if (e.hash == hash && keysEqual(e.key, key, keyEquivalence))
            return newValueIterator(e);
      return null;
   }

   /**
    * Uses the supplied equator for both hashing and comparison instead of the map's own. A stored
    * key is found only if this equator gives it the same hash as the map's keyEquivalence did when
    * the key was added.
    */
   public Iterator<V> valuesFor(K key, Equator<? super K> keyEquivalence)
   {
      if (key == null)
         return valuesForNullKey();
      int hash = hash(key, keyEquivalence);
      for (KeyNode<K, V> e = table[indexFor(hash, table.length)]; e != null; e = e.next2)
         if (e.hash == hash && keysEqual(e.key, key, keyEquivalence))
            return newValueIterator(e);
      return null;
   }

   private Iterator<V> newValueIterator(KeyNode<K, V> head)
   {
      return new ValueIterator(head);
   }

   /**
    * Null keys are stored with hash 0, so only bucket 0 can hold one, and the scan compares keys
    * to null directly.
    */
   private Iterator<V> valuesForNullKey()
   {
      for (KeyNode<K, V> e = table[0]; e != null; e = e.next2)
         if (e.key == null)
            return newValueIterator(e);
      return null;
   }

   public boolean containsKey(K key)
   {
      return (key != null) ? (findNode(key) != null) : (findNullKeyNode() != null);
   }

   /**
    * Returns the matching key node or null. Public callers send null keys to findNullKeyNode
    * instead.
    */
   private final KeyNode<K, V> findNode(K key)
   {
      int hash = (key == null) ? 0 : hash(key, keyEquivalence);
      for (KeyNode<K, V> e = table[indexFor(hash, table.length)]; e != null; e = e.next2)
         if (e.hash == hash && keysEqual(e.key, key, keyEquivalence))
            return e;
      return null;
   }

   private final KeyNode<K, V> findNullKeyNode()
   {
      for (KeyNode<K, V> e = table[0]; e != null; e = e.next2)
         if (e.key == null)
            return e;
      return null;
   }

   private static <K> boolean keysEqual(K x, K y, Equator<? super K> keyEquivalence)
   {
      // Also used to compare values, with valueEquivalence.
      return (keyEquivalence != null) ? keyEquivalence.equals(x, y) : y == x;
   }

   public void add(K key, V value)
   {
      if (key == null)
      {
         addNullKeyValue(value);
         return;
      }
      int hash = hash(key, keyEquivalence);
      int i = indexFor(hash, table.length);
      // Reuses the key node if the key is already present. Otherwise addEntry puts a new node at
      // the front of the bucket chain.
      for (KeyNode<K, V> e = table[i]; e != null; e = e.next2)
         if (e.hash == hash && keysEqual(e.key, key, keyEquivalence))
         {
            modCount++;
            appendValue(e, value);
            return;
         }
      modCount++;
      addEntry(hash, key, value, i);
   }

   /**
    * The head node always holds the newest value: the previous head value moves into a new
    * ValueNode linked directly after the head. Adding a, b and c to one key leaves the list c, b,
    * a with count 3. This method does not touch modCount; its callers do.
    */
   private void appendValue(KeyNode<K, V> e, V value)
   {
      ValueNode next = e.next;
      ValueNode<V> ve = new ValueNode<V>(e.value);
      e.value = value;
      e.next = ve;
      ve.next = next;
      e.count++;
      valueCount++;
   }

   private void addNullKeyValue(V value)
   {
      for (KeyNode<K, V> e = table[0]; e != null; e = e.next2)
      {
         if (e.key == null)
         {
            appendValue(e, value);
            modCount++;
            return;
         }
      }
      modCount++;
      addEntry(0, null, value, 0);
   }

   private void resize(int newCapacity)
   {
      if (table.length == MAXIMUM_CAPACITY)
      {
         // the table cannot grow any further
         threshold = Integer.MAX_VALUE;
         return;
      }
      // The threshold is then recomputed for the new size, so 32 buckets at 0.75 give 24.
      KeyNode<K, V>[] newTable = new KeyNode[newCapacity];
      transfer(newTable);
      table = newTable;
      threshold = (int) (newCapacity * loadFactor);
   }

   @SuppressWarnings("unchecked")
   private void transfer(KeyNode[] newTable)
   {
      KeyNode<K, V>[] src = table;
      int newCapacity = newTable.length;
      for (int j = 0; j < src.length; j++)
      {
         KeyNode<K, V> e = src[j];
         if (e != null)
         {
            src[j] = null;
            do
            {
               KeyNode<K, V> next = e.next2;
               int i = indexFor(e.hash, newCapacity);
               e.next2 = newTable[i];
               newTable[i] = e;
               e = next;
            } while (e != null);
         }
      }
   }

   public Iterator<V> removeAll(K key)
   {
      KeyNode<K, V> keyNode;
      if (key == null)
         keyNode = removeNullKeyNode();
      else
         keyNode = removeNode(key);
      // The returned iterator walks the value list of the detached node. It returns null when the
      // key was absent.
      return (keyNode == null) ? null : newValueIterator(keyNode);
   }

   /**
    * Returns true when one value matched and was removed; only the first matching value under the
    * key is removed.
    */
   public boolean remove2(K key, V value)
   {
      ValueNode<V> v;
      if (key == null)
         v = removeNullKeyValue(value);
      else
         v = removeValue(key, value);
      return v != null;
   }

   /**
    * Removes the first value under key that equals value. If the head holds it and more values
    * follow, the second value is copied into the head so the key node keeps its place in the
    * chain. If it was the only value, the key node is unlinked and keyCount drops. The returned
    * node only signals success.
    */
   private ValueNode<V> removeValue(K key, V value)
   {
      int hash = (key == null) ? 0 : hash(key, keyEquivalence);
      int i = indexFor(hash, table.length);
      KeyNode<K, V> prev = table[i];
      KeyNode<K, V> e = prev;
      while (e != null)
      {
         KeyNode<K, V> next = e.next2;
         if (e.hash == hash && keysEqual(e.key, key, keyEquivalence))
         {
            if (keysEqual(e.value, value, valueEquivalence))
            {
               ValueNode<V> ve = e.next;
               if (ve == null)
               {
                  // prev equals e only for the bucket's first node, whose incoming link is the
                  // table slot itself.
                  if (prev == e)
                     table[i] = next;
                  else
                     prev.next2 = next;
                  keyCount--;
               }
               else
               {
                  e.value = ve.value;
                  e.next = ve.next;
               }
               modCount++;
               e.count--;
               valueCount--;
               return e;
            }
            // Walks the rest of the value list while keeping the predecessor, so a match can be
            // spliced out.
            ValueNode<V> vePrev = e;
            for (ValueNode<V> ve = vePrev.next; ve != null; ve = ve.next)
            {
               if (keysEqual(ve.value, value, valueEquivalence))
               {
                  vePrev.next = ve.next;
                  modCount++;
                  e.count--;
                  valueCount--;
                  return ve;
               }
               vePrev = ve;
            }
            // The key was found but no value matched. add never makes a second node for the same
            // key, so the search ends here.
            return null;
         }
         prev = e;
         e = next;
      }
      return null;
   }

   /**
    * Follows the same steps as removeValue, restricted to bucket 0 and the null key.
    */
   private ValueNode<V> removeNullKeyValue(V value)
   {
      KeyNode<K, V> prev = table[0];
      KeyNode<K, V> e = prev;
      while (e != null)
      {
         KeyNode<K, V> next = e.next2;
         if (e.key == null)
         {
            if (keysEqual(e.value, value, valueEquivalence))
            {
               ValueNode<V> ve = e.next;
               if (ve == null)
               {
                  if (prev == e)
                     table[0] = next;
                  else
                     prev.next2 = next;
                  keyCount--;
               }
               else
               {
                  e.value = ve.value;
                  e.next = ve.next;
               }
               modCount++;
               e.count--;
               valueCount--;
               return e;
            }
            ValueNode<V> vePrev = e;
            for (ValueNode<V> ve = vePrev.next; ve != null; ve = ve.next)
            {
               if (keysEqual(ve.value, value, valueEquivalence))
               {
                  vePrev.next = ve.next;
                  modCount++;
                  e.count--;
                  valueCount--;
                  return ve;
               }
               vePrev = ve;
            }
            return null;
         }
         prev = e;
         e = next;
      }
      return null;
   }

   /**
    * Unlinks the key node together with all its values and subtracts its count from valueCount.
    * When no node matches, the loop exits with e null, which is what gets returned.
    */
   private final KeyNode<K, V> removeNode(K key)
   {
      int hash = (key == null) ? 0 : hash(key, keyEquivalence);
      int i = indexFor(hash, table.length);
      KeyNode<K, V> prev = table[i];
      KeyNode<K, V> e = prev;
      while (e != null)
      {
         KeyNode<K, V> next = e.next2;
         if (e.hash == hash && keysEqual(e.key, key, keyEquivalence))
         {
            modCount++;
            keyCount--;
            valueCount -= e.count;
            if (prev == e)
               table[i] = next;
            else
               prev.next2 = next;
            return e;
         }
         prev = e;
         e = next;
      }
      return e;
   }

   private final KeyNode<K, V> removeNullKeyNode()
   {
      KeyNode<K, V> prev = table[0];
      KeyNode<K, V> e = prev;
      while (e != null)
      {
         KeyNode<K, V> next = e.next2;
         if (e.key == null)
         {
            modCount++;
            keyCount--;
            valueCount -= e.count;
            if (prev == e)
               table[0] = next;
            else
               prev.next2 = next;
            return e;
         }
         prev = e;
         e = next;
      }
      return e;
   }

   public void clear()
   {
      modCount++;
      // The table keeps its current length; only the slots are emptied.
      KeyNode[] tab = table;
      for (int i = 0; i < tab.length; i++)
         tab[i] = null;
      keyCount = 0;
      valueCount = 0;
   }

   /**
    * Scans every bucket and every value list, so the cost grows with capacity plus the number of
    * values. A null value is matched by reference in containsNullValue, without consulting the
    * equator.
    */
   @SuppressWarnings("unchecked")
   public boolean containsValue(V value)
   {
      if (value == null)
         return containsNullValue();
      KeyNode[] tab = table;
      for (int i = 0; i < tab.length; i++)
         for (KeyNode<K, V> e = tab[i]; e != null; e = e.next2)
         {
            if (keysEqual(e.value, value, valueEquivalence))
               return true;
            for (ValueNode<V> ve = e.next; ve != null; ve = ve.next)
               if (keysEqual(ve.value, value, valueEquivalence))
                  return true;
         }
      return false;
   }

   @SuppressWarnings("unchecked")
   private boolean containsNullValue()
   {
      KeyNode[] tab = table;
      for (int i = 0; i < tab.length; i++)
         for (KeyNode e = tab[i]; e != null; e = e.next2)
         {
            if (e.value == null)
               return true;
            for (ValueNode<V> ve = e.next; ve != null; ve = ve.next)
               if (ve.value == null)
                  return true;
         }
      return false;
   }

   /**
    * One link in a key's value list. KeyNode extends it so that the newest value sits in the key
    * node itself.
    */
   private static class ValueNode<V>
   {
      V value;
      ValueNode<V> next;

      ValueNode(V value)
      {
         this.value = value;
      }
   }

   /**
    * next2 chains key nodes within a bucket, while the inherited next chains this key's further
    * values. count includes the value held in this node.
    */
   private static final class KeyNode<K, V> extends ValueNode<V>
   {
      final K key;
      KeyNode<K, V> next2;
      final int hash;
      int count;

      KeyNode(int hash, K key, V value, KeyNode<K, V> next2)
      {
         super(value);
         this.next2 = next2;
         this.key = key;
         this.hash = hash;
         this.count = 1;
      }
   }

   /**
    * The new node is linked before the resize check, so transfer moves it as well. The check uses
    * keyCount before the increment: with 16 buckets and a threshold of 12, the 13th new key sees
    * 12 and doubles the table to 32.
    */
   private void addEntry(int hash, K key, V value, int index)
   {
      KeyNode<K, V> e = table[index];
      table[index] = new KeyNode<K, V>(hash, key, value, e);
      if (keyCount++ >= threshold)
         resize(2 * table.length);
      valueCount++;
   }

   /**
    * index points one past the bucket that current came from, and the constructor and nextNode
    * advance it past empty slots to reach the next chain.
    */
   private abstract class HashIterator<E> implements Iterator<E>
   {
      KeyNode<K, V> current;
      int expectedModCount;
      int index;
      KeyNode<K, V> lastReturned;

      HashIterator()
      {
         expectedModCount = modCount;
         if (keyCount > 0)
         {
            KeyNode<K, V>[] t = table;
            while (index < t.length && (current = t[index++]) == null)
               ;
         }
      }

      @Override
      public final boolean hasNext()
      {
         return current != null;
      }

      final KeyNode<K, V> nextNode()
      {
         if (modCount != expectedModCount)
            throw new ConcurrentModificationException();
         KeyNode<K, V> e = current;
         if (e == null)
            throw new NoSuchElementException();
         // When a chain ends, the scan moves forward to the next non-empty bucket. current stays
         // null once none remain, which makes hasNext false.
         if ((current = e.next2) == null)
         {
            KeyNode<K, V>[] t = table;
            while (index < t.length && (current = t[index++]) == null)
               ;
         }
         lastReturned = e;
         return e;
      }

      /**
       * Removes the last returned key with all its values, then resyncs expectedModCount so this
       * iterator can keep going. current already points past the removed node.
       */
      @Override
      public void remove()
      {
         if (lastReturned == null)
            throw new IllegalStateException();
         if (modCount != expectedModCount)
            throw new ConcurrentModificationException();
         K k = lastReturned.key;
         lastReturned = null;
         MultiHashMap.this.removeNode(k);
         expectedModCount = modCount;
      }
   }

   private final class KeyIterator extends HashIterator<K>
   {
      @Override
      public K next()
      {
         return nextNode().key;
      }
   }

   private Iterator<K> newKeyIterator()
   {
      return new KeyIterator();
   }

   /**
    * Created on the first keySet call and reused afterwards.
    */
   private transient Set<K> keySetView = null;

   public Set<K> keySet()
   {
      Set<K> ks = keySetView;
      return (ks != null ? ks : (keySetView = new KeySet()));
   }

   /**
    * Backed by the map: size is keyCount, and remove and clear act on the map directly.
    */
   private final class KeySet extends AbstractSet<K>
   {
      @Override
      public Iterator<K> iterator()
      {
         return newKeyIterator();
      }

      @Override
      public int size()
      {
         return keyCount;
      }

      @Override
      public boolean contains(Object o)
      {
         return containsKey((K) o);
      }

      @Override
      public boolean remove(Object o)
      {
         // Removing a key through this view drops every value stored under it.
         return ((o != null) ? removeNode((K) o) : removeNullKeyNode()) != null;
      }

      @Override
      public void clear()
      {
         MultiHashMap.this.clear();
      }
   }

   /**
    * Walks one key's value list, starting at the key node itself.
    */
   private final class ValueIterator implements Iterator<V>
   {
      private final KeyNode<K, V> head;
      private ValueNode<V> nextEntry;
      private ValueNode<V> lastEntry;
      int expectedModCount;

      public ValueIterator(KeyNode<K, V> head)
      {
         this.expectedModCount = modCount;
         this.head = head;
         this.nextEntry = head;
      }

      @Override
      public boolean hasNext()
      {
         return nextEntry != null;
      }

      @Override
      public V next()
      {
         // Running off the end is reported before any concurrent change is checked for.
         if (nextEntry == null)
            throw new NoSuchElementException();
         if (modCount != expectedModCount)
            throw new ConcurrentModificationException();
         lastEntry = nextEntry;
         V result = lastEntry.value;
         nextEntry = lastEntry.next;
         return result;
      }

      /**
       * Removes by key and value through removeValue, which deletes the first value in the list
       * equal to the one last returned. expectedModCount is then refreshed so that later next
       * calls don't throw.
       */
      @Override
      public void remove()
      {
         if (lastEntry == null)
            throw new IllegalStateException();
         if (modCount != expectedModCount)
            throw new ConcurrentModificationException();
         K k = head.key;
         V v = lastEntry.value;
         lastEntry = null;
         if (k == null)
            removeNullKeyValue(v);
         else
            removeValue(k, v);
         expectedModCount = modCount;
      }
   }
}
