/*
 * Stores several values per key in a chained hash table. Each bucket holds a list of KeyEntry
 * nodes, one per distinct key, and each KeyEntry is also the head of a singly linked chain of
 * ValueEntry nodes holding that key's values. Optional Equator objects supply key hashing, key
 * equality and value equality; without them keys hash by hashCode but keys and values are compared
 * by reference. A null key lives in bucket 0 with hash 0 and has its own lookup, add and remove
 * paths. keySize counts distinct keys and drives resizing, size counts all values, and modCount
 * lets the key, key-set and per-key value iterators detect changes made outside them.
 */
package com.velmetia.obf.pg;

import java.util.AbstractSet;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

public class HashMultiMap<K, V> implements Cloneable {
	static final int DEFAULT_INITIAL_CAPACITY = 16;
	static final int MAXIMUM_CAPACITY = 1 << 30;
	static final float DEFAULT_LOAD_FACTOR = 0.75f;
	/**
	 * Bucket array whose length is always a power of two, because the constructors round up and
	 * resize doubles; indexFor relies on this.
	 */
	transient KeyEntry[] table;
	transient int keySize;
	transient int size;
	/**
	 * Distinct-key count at which addEntry doubles the table. It is capacity times loadFactor, or
	 * Integer.MAX_VALUE once capacity reaches MAXIMUM_CAPACITY.
	 */
	int threshold;
	final float loadFactor;
	/**
	 * Bumped by every add and remove, including adding a value to an existing key, so any live
	 * iterator fails on its next step after such a change.
	 */
	transient int modCount;
	/**
	 * When null, keys are hashed with hashCode but matched by reference (see keysEqual).
	 */
	final Equator<K> keyHasher;
	final Equator<V> valueEquivalence;

	public HashMultiMap(int initialCapacity, float loadFactor) {
		this(null, null, initialCapacity, loadFactor);
	}

	public HashMultiMap(Equator<K> keyHasher, Equator<V> valueEquivalence, int initialCapacity, float loadFactor) {
		if (initialCapacity < 0) {
			throw new IllegalArgumentException((new StringBuilder()).append("Illegal initial capacity: ").append(initialCapacity).toString());
		}
		if (initialCapacity > MAXIMUM_CAPACITY) {
			initialCapacity = MAXIMUM_CAPACITY;
		}
		if (loadFactor <= 0.0F || Float.isNaN(loadFactor)) {
			throw new IllegalArgumentException((new StringBuilder()).append("Illegal load factor: ").append(loadFactor).toString());
		}
		// round the capacity up to the next power of two
		int capacity;
		// Example: initialCapacity 20 gives capacity 32 and, with load factor 0.75, threshold 24.
		// initialCapacity 0 gives capacity 1 and threshold 0.
		for (capacity = 1; capacity < initialCapacity; capacity <<= 1) {
		}
		this.loadFactor = loadFactor;
		threshold = (int) ((float) capacity * loadFactor);
		table = new KeyEntry[capacity];
		this.keyHasher = keyHasher;
		this.valueEquivalence = valueEquivalence;
		init();
	}

	public HashMultiMap(Equator<K> keyHasher, Equator<V> valueEquivalence, int initialCapacity) {
		this(keyHasher, valueEquivalence, initialCapacity, DEFAULT_LOAD_FACTOR);
	}

	public HashMultiMap(int initialCapacity) {
		this(null, null, initialCapacity, DEFAULT_LOAD_FACTOR);
	}

	public HashMultiMap() {
		this(null, null);
	}

	/**
	 * Builds the default table directly: 16 buckets and threshold 12.
	 */
	public HashMultiMap(Equator<K> keyHasher, Equator<V> valueEquivalence) {
		loadFactor = DEFAULT_LOAD_FACTOR;
		threshold = (int) ((float) DEFAULT_INITIAL_CAPACITY * DEFAULT_LOAD_FACTOR);
		table = new KeyEntry[DEFAULT_INITIAL_CAPACITY];
		this.keyHasher = keyHasher;
		this.valueEquivalence = valueEquivalence;
		init();
	}

	private void init() {
	}

	/**
	 * Mixes high bits into low bits so that indexFor, which keeps only the low bits, spreads keys
	 * whose hash codes differ mainly in their upper bits. Needs a non-null key.
	 */
	private static <K> int hashOf(K key, Equator<? super K> keyHasher) {
		int h = keyHasher != null ? keyHasher.hashCode(key) : key.hashCode();
		h ^= h >>> 20 ^ h >>> 12;
		return h ^ h >>> 7 ^ h >>> 4;
	}

	/**
	 * Masking equals a modulo only because length is a power of two; for example, h 37 with length
	 * 16 gives 37 & 15 = 5.
	 */
	static int indexFor(int h, int length) {
		return h & length - 1;
	}

	public int size() {
		return size;
	}

	/**
	 * Number of values stored under key, or 0 when the key is absent.
	 */
	public int size(K key) {
		KeyEntry entry = key == null ? findNullEntry() : findEntry(key);
		if (entry != null) {
			return entry.size;
		} else {
			return 0;
		}
	}

	/**
	 * Counts keys, not values; removing a key's last value also removes the key, so keySize 0
	 * means no values remain.
	 */
	public boolean isEmpty() {
		return keySize == 0;
	}

	/**
	 * Returns null, not an empty iterator, when the key is absent; the iterator yields the key's
	 * values newest first.
	 */
	public Iterator<V> get(K key) {
		if (key == null)
			return nullKeyIterator();
		Equator k = keyHasher;
		int hash = hashOf(key, k);
		for (KeyEntry e = table[indexFor(hash, table.length)]; e != null; e = e.nextEntry) {
			if (e.hash == hash && keysEqual(e.key, key, k))
				return newValueIterator(e);
		}

		return null;
	}

	/**
	 * Uses the caller's Equator for both hashing and equality, so an entry is found only if this
	 * hash equals the one stored when the key was added with the map's own keyHasher.
	 */
	public Iterator<V> get(K key, Equator<? super K> keyHasher) {
		if (key == null)
			return nullKeyIterator();
		int hash = hashOf(key, keyHasher);
		for (KeyEntry<K, V> e = table[indexFor(hash, table.length)]; e != null; e = e.nextEntry) {
			if (e.hash == hash && keysEqual(e.key, key, keyHasher))
				return newValueIterator(e);
		}

		return null;
	}

	private Iterator<V> newValueIterator(KeyEntry<K, V> entry) {
		return new ValueIterator(entry);
	}

	private Iterator<V> nullKeyIterator() {
		for (KeyEntry e = table[0]; e != null; e = e.nextEntry) {
			if (e.key == null)
				return newValueIterator(e);
		}

		return null;
	}

	public boolean containsKey(K key) {
		return key != null ? findEntry(key) != null : findNullEntry() != null;
	}

	/**
	 * Shared lookup for containsKey and size; both the hash and the equality test use the map's
	 * keyHasher.
	 */
	private final KeyEntry<K, V> findEntry(K key) {
		int hash = key == null ? 0 : hashOf(key, keyHasher);
		for (KeyEntry<K, V> e = table[indexFor(hash, table.length)]; e != null; e = e.nextEntry) {
			if (e.hash == hash && keysEqual(e.key, key, keyHasher))
				return e;
		}

		return null;
	}

	private final KeyEntry<K, V> findNullEntry() {
		for (KeyEntry e = table[0]; e != null; e = e.nextEntry) {
			if (e.key == null)
				return e;
		}

		return null;
	}

	/**
	 * Used for both keys and values. Without an Equator this is a reference comparison, so two
	 * equal but distinct objects count as different.
	 */
	private static <K> boolean keysEqual(K k1, K k2, Equator<? super K> keyHasher) {
		return keyHasher != null ? keyHasher.equals(k1, k2) : k2 == k1;
	}

	/**
	 * Equal values are not merged, so adding the same value twice stores it twice. Adding to an
	 * existing key never changes keySize and so never triggers a resize.
	 */
	public void add(K key, V value) {
		if (key == null) {
			addNullKey(value);
			return;
		}
		int hash = hashOf(key, keyHasher);
		int i = indexFor(hash, table.length);
		for (KeyEntry<K, V> e = table[i]; e != null; e = e.nextEntry) {
			if (e.hash == hash && keysEqual(e.key, key, keyHasher)) {
				modCount++;
				addValue(e, value);
				return;
			}
		}

		modCount++;
		addEntry(hash, key, value, i);
	}

	// the new value goes into the key entry, the previous head value is pushed into the chain
	private void addValue(KeyEntry<K, V> e, V value) {
		ValueEntry<V> next = e.nextValue;
		ValueEntry<V> valueEntry = new ValueEntry<V>(e.value);
		e.value = value;
		e.nextValue = valueEntry;
		valueEntry.nextValue = next;
		e.size++;
		size++;
	}

	/**
	 * Null key: it goes in bucket 0 with hash 0 and is found by scanning that bucket for a null
	 * key.
	 */
	private void addNullKey(V value) {
		for (KeyEntry e = table[0]; e != null; e = e.nextEntry) {
			if (e.key == null) {
				addValue(e, value);
				modCount++;
				return;
			}
		}

		modCount++;
		addEntry(0, null, value, 0);
	}

	/**
	 * At MAXIMUM_CAPACITY the table is kept and threshold is raised to Integer.MAX_VALUE, so
	 * addEntry stops asking for resizes.
	 */
	private void resize(int newCapacity) {
		KeyEntry oldTable[] = table;
		int oldCapacity = oldTable.length;
		if (oldCapacity == MAXIMUM_CAPACITY) {
			threshold = 0x7fffffff;
			return;
		} else {
			KeyEntry newTable[] = new KeyEntry[newCapacity];
			transfer(newTable);
			table = newTable;
			threshold = (int) ((float) newCapacity * loadFactor);
			return;
		}
	}

	/**
	 * Relinks the existing KeyEntry nodes using their stored hash instead of recomputing it. Each
	 * node is pushed to the front of its new bucket, so order within a bucket may reverse, and
	 * value chains move with their key entry untouched.
	 */
	private void transfer(KeyEntry newTable[]) {
		KeyEntry src[] = table;
		int newCapacity = newTable.length;
		for (int j = 0; j < src.length; j++) {
			KeyEntry e = src[j];
			if (e != null) {
				src[j] = null;
				do {
					KeyEntry next = e.nextEntry;
					int i = indexFor(e.hash, newCapacity);
					e.nextEntry = newTable[i];
					newTable[i] = e;
					e = next;
				} while (e != null);
			}
		}

	}

	/**
	 * Unlinks the whole key entry and returns an iterator over its values, whose chain is left
	 * intact; returns null when the key was absent.
	 */
	public Iterator<V> removeAll(K key) {
		KeyEntry removed = key == null ? removeNullEntry() : removeEntry(key);
		return removed != null ? newValueIterator(removed) : null;
	}

	public boolean remove(K key, V value) {
		Object removed = key == null ? removeNullValue(value) : removeValue(key, value);
		boolean b;
		if (removed != null)
			b = true;
		else
			b = false;
		return b;
	}

	/**
	 * Removes only the first value in the chain equal to value. Returns the removed node, or null
	 * when the key is found but no value matches, or null (e after the loop) when the key is
	 * absent.
	 */
	private ValueEntry<V> removeValue(K key, V value) {
		int hash = key == null ? 0 : hashOf(key, keyHasher);
		int i = indexFor(hash, table.length);
		KeyEntry<K, V> prev = table[i];
		KeyEntry<K, V> e;
		KeyEntry<K, V> next;
		for (e = prev; e != null; e = next) {
			next = e.nextEntry;
			if (e.hash == hash && keysEqual(e.key, key, keyHasher)) {
				if (keysEqual(e.value, value, valueEquivalence)) {
					ValueEntry<V> nextValue = e.nextValue;
					// Last value for this key: the key entry itself is unlinked from the bucket.
					if (nextValue == null) {
						if (prev == e)
							table[i] = next;
						else
							prev.nextEntry = next;
						keySize--;
					} else {
						// The head value cannot be unlinked because it is the KeyEntry, so the
						// second value is copied into it and the second node is dropped.
						e.value = nextValue.value;
						e.nextValue = nextValue.nextValue;
					}
					modCount++;
					e.size--;
					size--;
					return e;
				}
				// The head did not match, so walk the rest of the chain, keeping the predecessor
				// for unlinking.
				ValueEntry<V> prevValue = e;
				ValueEntry<V> nextValue = prevValue.nextValue;
				do {
					if (nextValue == null)
						break;
					if (keysEqual(nextValue.value, value, valueEquivalence)) {
						prevValue.nextValue = nextValue.nextValue;
						modCount++;
						e.size--;
						size--;
						return nextValue;
					}
					prevValue = nextValue;
					nextValue = nextValue.nextValue;
				} while (true);
				return null;
			}
			prev = e;
		}

		return e;
	}

	/**
	 * Same steps as removeValue, restricted to bucket 0 and matching the key by null.
	 */
	private ValueEntry<V> removeNullValue(V value) {
		KeyEntry<K, V> prev = table[0];
		KeyEntry<K, V> e;
		KeyEntry<K, V> next;
		for (e = prev; e != null; e = next) {
			next = e.nextEntry;
			if (e.key == null)
				if (keysEqual(e.value, value, valueEquivalence)) {
					ValueEntry<V> nextValue = e.nextValue;
					if (nextValue == null) {
						if (prev == e)
							table[0] = next;
						else
							prev.nextEntry = next;
						keySize--;
					} else {
						e.value = nextValue.value;
						e.nextValue = nextValue.nextValue;
					}
					modCount++;
					e.size--;
					size--;
					return e;
				} else {
					ValueEntry<V> prevValue = e;
					ValueEntry<V> nextValue = prevValue.nextValue;
					do {
						if (nextValue == null)
							break;
						if (keysEqual(nextValue.value, value, valueEquivalence)) {
							prevValue.nextValue = nextValue.nextValue;
							modCount++;
							e.size--;
							size--;
							return nextValue;
						}
						prevValue = nextValue;
						nextValue = nextValue.nextValue;
					} while (true);
					return null;
				}
			prev = e;
		}

		return e;
	}

	/**
	 * Removes the key with all its values; size drops by the entry's value count.
	 */
	private final KeyEntry<K, V> removeEntry(K key) {
		int hash = key == null ? 0 : hashOf(key, keyHasher);
		int i = indexFor(hash, table.length);
		KeyEntry<K, V> prev = table[i];
		KeyEntry<K, V> e;
		KeyEntry<K, V> next;
		for (e = prev; e != null; e = next) {
			next = e.nextEntry;
			if (e.hash == hash && keysEqual(e.key, key, keyHasher)) {
				modCount++;
				keySize--;
				size -= e.size;
				if (prev == e)
					table[i] = next;
				else
					prev.nextEntry = next;
				return e;
			}
			prev = e;
		}

		return e;
	}

	private final KeyEntry<K, V> removeNullEntry() {
		KeyEntry<K, V> prev = table[0];
		KeyEntry<K, V> e;
		KeyEntry<K, V> next;
		for (e = prev; e != null; e = next) {
			next = e.nextEntry;
			if (e.key == null) {
				modCount++;
				keySize--;
				size -= e.size;
				if (prev == e)
					table[0] = next;
				else
					prev.nextEntry = next;
				return e;
			}
			prev = e;
		}

		return e;
	}

	/**
	 * Empties the buckets but keeps the current capacity and threshold.
	 */
	public void clear() {
		modCount++;
		KeyEntry tab[] = table;
		for (int i = 0; i < tab.length; i++)
			tab[i] = null;

		keySize = 0;
		size = 0;
	}

	/**
	 * Scans every bucket and every value chain. A null value is matched with == through
	 * containsNullValue, regardless of valueEquivalence.
	 */
	public boolean containsValue(V value) {
		boolean b;
		if (value == null) {
			b = containsNullValue();
			return b;
		}
		KeyEntry tab[] = table;
		for (int i = 0; i < tab.length; i++)
			for (KeyEntry<K, V> e = tab[i]; e != null; e = e.nextEntry) {
				if (keysEqual(e.value, value, valueEquivalence))
					return true;
				for (ValueEntry<V> nextValue = e.nextValue; nextValue != null; nextValue = nextValue.nextValue) {
					if (keysEqual(nextValue.value, value, valueEquivalence))
						return true;
				}

			}

		return false;
	}

	private boolean containsNullValue() {
		KeyEntry tab[] = table;
		for (int i = 0; i < tab.length; i++)
			for (KeyEntry e = tab[i]; e != null; e = e.nextEntry) {
				if (e.value == null)
					return true;
				for (ValueEntry nextValue = e.nextValue; nextValue != null; nextValue = nextValue.nextValue)
					if (nextValue.value == null)
						return true;

			}

		return false;
	}

	private static class ValueEntry<V> {

		V value;
		ValueEntry<V> nextValue;

		ValueEntry(V v) {
			value = v;
		}
	}

	/**
	 * A KeyEntry is the first node of its own value chain: value holds the newest value and
	 * nextValue the rest. size counts the values in that chain and starts at 1.
	 */
	private static final class KeyEntry<K, V> extends ValueEntry<V> {

		final K key;
		KeyEntry<K, V> nextEntry;
		final int hash;
		int size;

		KeyEntry(int h, K k, V v, KeyEntry<K, V> next) {
			super(v);
			nextEntry = next;
			key = k;
			hash = h;
			size = 1;
		}
	}

	/**
	 * keySize++ compares the count from before this insert. With the default threshold 12, adding
	 * the 13th key sees 12 >= 12 and doubles 16 buckets to 32. The new entry is linked before
	 * resizing, so transfer moves it too.
	 */
	private void addEntry(int hash, K key, V value, int bucketIndex) {
		KeyEntry e = table[bucketIndex];
		table[bucketIndex] = new KeyEntry(hash, key, value, e);
		if (keySize++ >= threshold)
			resize(2 * table.length);
		size++;
	}

	/**
	 * Walks all key entries bucket by bucket; nextEntry holds the entry to return next and index
	 * the next bucket to scan.
	 */
	private abstract class BaseIterator<E> implements Iterator<E> {

		KeyEntry<K, V> nextEntry;
		int expectedModCount;
		int index;
		KeyEntry<K, V> lastReturned;

		public final boolean hasNext() {
			boolean b;
			if (nextEntry != null)
				b = true;
			else
				b = false;
			return b;
		}

		/**
		 * After taking e, advances to e's successor in its bucket or, failing that, to the head of
		 * the next non-empty bucket, so hasNext stays accurate.
		 */
		final KeyEntry<K, V> nextEntry() {
			if (modCount != expectedModCount)
				throw new ConcurrentModificationException();
			KeyEntry e = nextEntry;
			if (e == null)
				throw new NoSuchElementException();
			nextEntry = e.nextEntry;
			if (nextEntry == null) {
				for (KeyEntry t[] = table; index < t.length;) {
					KeyEntry keyEntry = t[index++];
					nextEntry = keyEntry;
					if (keyEntry != null)
						break;
				}

			}
			lastReturned = e;
			return e;
		}

		/**
		 * Removes the last returned key together with all its values, then resyncs
		 * expectedModCount so this iterator can continue. nextEntry was already advanced, so
		 * unlinking does not disturb it.
		 */
		public void remove() {
			if (lastReturned == null)
				throw new IllegalStateException();
			if (modCount != expectedModCount)
				throw new ConcurrentModificationException();
			K key = lastReturned.key;
			lastReturned = null;
			removeEntry(key);
			expectedModCount = modCount;
		}

		/**
		 * Positions on the first non-empty bucket; with no keys nextEntry stays null and hasNext
		 * is false at once.
		 */
		BaseIterator() {
			expectedModCount = modCount;
			if (keySize > 0) {
				KeyEntry t[] = table;
				do {
					if (index >= t.length)
						break;
					KeyEntry keyEntry = t[index++];
					nextEntry = keyEntry;
					if (keyEntry != null)
						break;
				} while (true);
			}
		}
	}

	private final class KeyIterator extends BaseIterator<K> {

		public K next() {
			return nextEntry().key;
		}

		private KeyIterator() {
			super();
		}

	}

	/**
	 * Live view of the keys: size is keySize, and remove or clear change the map itself.
	 */
	private final class KeySet extends AbstractSet<K> {

		public Iterator<K> iterator() {
			return keyIterator();
		}

		public int size() {
			return keySize;
		}

		public boolean contains(Object k) {
			return containsKey((K) k);
		}

		/**
		 * Removing a key here drops every value stored under it.
		 */
		public boolean remove(Object k) {
			Object entry = k != null ? removeEntry((K) k) : removeNullEntry();
			boolean b;
			if (entry != null)
				b = true;
			else
				b = false;
			return b;
		}

		public void clear() {
			HashMultiMap.this.clear();
		}

		private KeySet() {
		}

	}

	private Iterator<K> keyIterator() {
		return new KeyIterator();
	}

	private transient Set<K> keySet = null;

	/**
	 * Created once on first call and cached, so every call returns the same view.
	 */
	public Set<K> keySet() {
		Set<K> ks;
		if ((ks = keySet) != null)
			return ks;
		else
			return keySet = new KeySet();
	}

	/**
	 * Walks one key's value chain, starting from the KeyEntry itself.
	 */
	private final class ValueIterator implements Iterator<V> {

		private final KeyEntry<K, V> startEntry;
		private ValueEntry<V> nextValueEntry;
		private ValueEntry<V> lastValueEntry;
		int expectedModCount;

		public boolean hasNext() {
			boolean b;
			if (nextValueEntry != null)
				b = true;
			else
				b = false;
			return b;
		}

		/**
		 * Exhaustion is checked before modification, so a finished iterator throws
		 * NoSuchElementException even after the map changed.
		 */
		public V next() {
			if (nextValueEntry == null)
				throw new NoSuchElementException();
			if (modCount != expectedModCount) {
				throw new ConcurrentModificationException();
			} else {
				lastValueEntry = nextValueEntry;
				V currentValue = lastValueEntry.value;
				nextValueEntry = lastValueEntry.nextValue;
				return currentValue;
			}
		}

		/**
		 * Removes through removeValue, that is, the first value in the key's chain equal to the
		 * returned one. When the head is removed, its successor's value is copied into it.
		 * nextValueEntry still points at the old successor, which keeps its link, so iteration
		 * continues.
		 */
		public void remove() {
			if (lastValueEntry == null)
				throw new IllegalStateException();
			if (modCount != expectedModCount) {
				throw new ConcurrentModificationException();
			} else {
				K key = startEntry.key;
				V curentValue = lastValueEntry.value;
				lastValueEntry = null;
				if (key == null)
					removeNullValue(curentValue);
				else
					removeValue(key, curentValue);
				expectedModCount = modCount;
				return;
			}
		}

		public ValueIterator(KeyEntry<K, V> startEntry2) {
			expectedModCount = modCount;
			startEntry = startEntry2;
			nextValueEntry = startEntry2;
		}
	}
}
