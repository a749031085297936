/*
 * Maps each key to a collection of values and keeps those collections in two tiers: a hard map
 * held by the superclass, and a cache of weak references to collections that get creates on demand
 * for keys with no hard entry. So get returns a collection for any key of keyType. A cached
 * collection may be collected once nothing else holds it. Its reference then lands on queue and is
 * purged the next time a collection is created. promoteToHard and demoteToWeak move a given
 * collection between the tiers, while removing or clearing puts hard collections back into the
 * cache, emptied.
 */
package com.velmetia.multimap;

import com.velmetia.collect.HookedMap;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

public class WeakMultimap<K, V, C extends Collection<V>> extends HookedMap<K, C> implements Multimap<K, V, C> {

	/**
	 * create receives this map and the key, and builds the collection for that key.
	 */
	public static interface CollectionFactory<V, C extends Collection<V>> {
		public <K> C create(WeakMultimap<K, V, C> owner, K key);
	}

	public static interface ConfigurableFactory<V, C extends Collection<V>> extends CollectionFactory<V, C> {
		public CollectionFactory<V, C> withArgs(Object... args);
	}

	protected final CollectionFactory<V, C> valueFactory;
	/**
	 * The weak tier maps each key to a weak reference to its collection. An entry is purged in
	 * createCollection once its collection has been collected.
	 */
	protected final Map<K, WeakValueEntry<K, C>> cache;
	protected final Class<K> keyType;
	/**
	 * Receives each WeakValueEntry whose collection has been garbage-collected.
	 */
	protected final ReferenceQueue<C> queue;

	/**
	 * All four collaborators are required, and each is used as given.
	 */
	protected WeakMultimap(Map<K, C> hard, Map<K, WeakValueEntry<K, C>> cache, Class<K> keyType, CollectionFactory<V, C> valueFactory, ReferenceQueue<C> queue) {
		super(hard);
		if (keyType == null || valueFactory == null || queue == null || cache == null)
			throw new NullPointerException();
		this.queue = queue;
		this.keyType = keyType;
		this.valueFactory = valueFactory;
		this.cache = cache;
	}

	public WeakMultimap(Map<K, C> hard, Class<K> keyType, CollectionFactory<V, C> valueFactory) {
		super(hard);
		if (keyType == null || valueFactory == null)
			throw new NullPointerException();
		this.queue = new ReferenceQueue<C>();
		this.keyType = keyType;
		this.valueFactory = valueFactory;
		this.cache = new LinkedHashMap<K, WeakValueEntry<K, C>>();
	}

	/**
	 * The factory is looked up in FactoryRegistry by collection class, and the cast to
	 * CollectionFactory<V, C> is unchecked.
	 */
	public WeakMultimap(Map<K, C> hard, Class<K> keyType, Class<? extends Collection> valueClass) {
		super(hard);
		if (keyType == null || valueClass == null)
			throw new NullPointerException();
		this.queue = new ReferenceQueue<C>();
		this.keyType = keyType;
		this.valueFactory = (CollectionFactory<V, C>) FactoryRegistry.getInstance().getFactory(valueClass);
		this.cache = new LinkedHashMap<K, WeakValueEntry<K, C>>();
	}

	public CollectionFactory<V, C> getValueFactory() {
		return valueFactory;
	}

	/**
	 * True for every instance of keyType even when it has no values, which matches get creating a
	 * collection for any such key.
	 */
	@Override
	public boolean containsKey(Object k) {
		return map.containsKey(k) || keyType.isInstance(k);
	}

	/**
	 * Looks in the hard map first, then in the weak cache, and only then creates a collection. A
	 * key that is not a keyType instance makes keyType.cast throw ClassCastException.
	 */
	@Override
	public C get(Object k) {
		C values = map.get(k);
		if (values == null) {
			WeakValueEntry<K, C> weakEntry = cache.get(k);
			if (weakEntry != null)
				values = weakEntry.get();
			if (values == null)
				values = createCollection(keyType.cast(k));
		}
		return values;
	}

	private final C createCollection(K key) {
		// Drains the queue first. A stale reference is removed only if the cache still holds that
		// same object for its key, so a newer entry for the same key survives.
		for (Object ref; (ref = queue.poll()) != null;) {
			if (ref instanceof WeakValueEntry) {
				WeakValueEntry<K, C> stale = (WeakValueEntry<K, C>) ref;
				if (cache.get(stale.key) == stale)
					cache.remove(stale.key);
			}
		}
		// The new collection is only weakly reachable from this map, so it lasts only as long as
		// something else holds it.
		C values = valueFactory.create(this, key);
		WeakValueEntry<K, C> weakEntry = new WeakValueEntry<K, C>(key, values, queue);
		cache.put(key, weakEntry);
		return values;
	}

	/**
	 * Works like get but never creates: it returns null for a key with neither a hard collection
	 * nor a live weak one.
	 */
	final C getExisting(Object k) {
		C values = map.get(k);
		if (values == null) {
			WeakValueEntry<K, C> weakEntry = cache.get(k);
			return weakEntry == null ? null : weakEntry.get();
		}
		return values;
	}

	/**
	 * Whole collections cannot be stored, and put goes here, so it always throws.
	 */
	public C putCollection(K key, C col) {
		throw new UnsupportedOperationException("Use get(key).addAll (value) instead");
	}

	@Override
	public void putAll(Map t) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Counts only keys that have a hard collection; weakly cached keys are left out.
	 */
	@Override
	public int size() {
		return map.size();
	}

	/**
	 * Both views are created on first use and reused after that.
	 */
	private transient Collection<V> valuesView;
	private transient Collection<Map.Entry<K, V>> entriesView;

	@Override
	public Collection<V> valueCollection() {
		Collection values;
		if (valuesView != null)
			values = valuesView;
		else
			values = valuesView = createValues();
		return values;
	}

	protected Collection<V> createValues() {
		return new ValueCollection();
	}

	protected class ValueCollection extends AbstractCollection<V> {

		@Override
		public boolean add(V v) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean addAll(Collection<? extends V> es) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void clear() {
			WeakMultimap.this.clear();
		}

		@Override
		public boolean contains(Object o) {
			// Searches each collection in this map's values() in turn.
			for (Object entryValues : values())
				if (((Collection<V>) entryValues).contains(o))
					return true;
			return false;
		}

		@Override
		public boolean equals(Object o) {
			if (o == this)
				return true;
			// Two collections are equal when each contains all of the other, ignoring counts, so
			// [a, a] equals [a]. A ClassCastException or NullPointerException from containsAll
			// means not equal.
			if (o instanceof Collection)
				try {
					return this.containsAll((Collection<V>) o) && ((Collection<V>) o).containsAll(this);
				} catch (ClassCastException e) {
					// fall thru
				} catch (NullPointerException e) {
					// fall thru
				}

			return false;
		}

		@Override
		public int hashCode() {
			// The sum of the hashes of non-null values; a null value adds 0.
			int hash = 0;
			for (V v : this)
				if (v != null)
					hash += v.hashCode();

			return hash;
		}

		@Override
		public Iterator<V> iterator() {
			return new ValueIterator();
		}

		@Override
		public int size() {
			// The total number of values across all collections, since EntrySet.size sums them.
			return entryCollection().size();
		}
	}

	private final class ValueIterator implements Iterator<V> {

		/**
		 * Values are taken from this entry iterator, and remove is passed to it.
		 */
		private final Iterator<Map.Entry<K, V>> entryIter;

		ValueIterator() {
			entryIter = entryCollection().iterator();
		}

		@Override
		public boolean hasNext() {
			return entryIter.hasNext();
		}

		@Override
		public V next() {
			return entryIter.next().getValue();
		}

		@Override
		public void remove() {
			entryIter.remove();
		}
	}

	@Override
	public Collection<Entry<K, V>> entryCollection() {
		Collection entries;
		if (entriesView != null)
			entries = entriesView;
		else
			entries = entriesView = createEntries();
		return entries;
	}

	protected Collection<Entry<K, V>> createEntries() {
		return new EntrySet();
	}

	protected class EntrySet extends AbstractCollection<Entry<K, V>> {

		@Override
		public boolean add(Entry<K, V> e) {
			// get creates a weakly cached collection when the key has none, so an add never meets
			// a missing collection.
			return get(e.getKey()).add(e.getValue());
		}

		@Override
		public void clear() {
			WeakMultimap.this.clear();
		}

		@Override
		public boolean contains(Object o) {
			if (o instanceof Entry) {
				Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
				// getExisting avoids creating a collection just to test for or remove a value.
				Collection<V> values = getExisting(e.getKey());
				if (values != null && values.contains(e.getValue()))
					return true;
			}
			return false;
		}

		@Override
		public Iterator<Entry<K, V>> iterator() {
			return new EntryIterator();
		}

		@Override
		public boolean remove(Object o) {
			if (o instanceof Entry) {
				Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
				Collection<V> values = getExisting(e.getKey());
				if (values != null && values.remove(e.getValue()))
					return true;
			}
			return false;
		}

		@Override
		public int size() {
			int s = 0;
			for (Object values : WeakMultimap.this.values())
				s += ((Collection<V>) values).size();
			return s;
		}
	}

	private final class EntryIterator implements Iterator<Entry<K, V>> {

		private final Iterator<Map.Entry<K, C>> entryIterator;
		/**
		 * The value iterator that produced the last entry. hasNext may already have moved
		 * currentIterator on to the next key, so remove must use this one.
		 */
		private Iterator<V> lastIterator;
		private Iterator<V> currentIterator;
		private K currentKey;

		EntryIterator() {
			entryIterator = entrySet().iterator();
			lastIterator = null;
			currentIterator = null;
			currentKey = null;
		}

		@Override
		public boolean hasNext() {
			if ((currentIterator != null && currentIterator.hasNext()) || advance())
				return true;
			return false;
		}

		@Override
		public Entry<K, V> next() {
			if ((currentIterator != null && currentIterator.hasNext()) || advance()) {
				lastIterator = currentIterator;
				// Entries returned here are read-only snapshots, and their setValue throws.
				return createEntry(currentKey, currentIterator.next(), false);
			}
			throw new NoSuchElementException();
		}

		@Override
		public void remove() {
			// Also throws when next has not yet been called.
			if (lastIterator == null)
				throw new IllegalStateException();
			lastIterator.remove();
		}

		/**
		 * Moves to the next key whose collection has values, skipping empty collections, and
		 * returns false once the keys run out.
		 */
		private final boolean advance() {
			for (;;) {
				if (!entryIterator.hasNext()) {
					return false;
				} else {
					Map.Entry<K, C> e = entryIterator.next();
					currentKey = e.getKey();
					currentIterator = e.getValue().iterator();
					if (currentIterator.hasNext())
						return true;
				}
			}
		}
	}

	protected static final class WeakValueEntry<K, V> extends WeakReference<V> implements Map.Entry<K, V> {

		protected final K key;
		/**
		 * Computed once from the key and value at construction, so the hash stays the same after
		 * the referent is cleared.
		 */
		protected final int hashCode;

		public WeakValueEntry(K key, V value, ReferenceQueue<V> queue) {
			super(value, queue);
			this.key = key;
			this.hashCode = hashCode(key, value);
		}

		@Override
		public K getKey() {
			return key;
		}

		@Override
		public V getValue() {
			return get();
		}

		@Override
		public V setValue(V value) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int hashCode() {
			return hashCode;
		}

		private static int hashCode(Object k, Object v) {
			return (k == null ? 0 : k.hashCode()) ^ (v == null ? 0 : v.hashCode());
		}

		@Override
		public boolean equals(Object that) {
			if (that == this)
				return true;
			if (that == null || !(that instanceof Map.Entry))
				return false;

			Map.Entry thatEntry = (Map.Entry) that;
			// Uses the current referent, which is null once the collection has been collected.
			Object thatValue = this.get();
			return (this.key == null ? thatEntry.getKey() == null : this.key.equals(thatEntry.getKey())) && (thatValue == null ? thatEntry.getValue() == null : thatValue.equals(thatEntry.getValue()));
		}
	}

	protected static final class ImmutableEntry<K, V> implements Map.Entry<K, V> {

		private final K key;
		private final V value;

		public ImmutableEntry(K key, V value) {
			this.key = key;
			this.value = value;
		}

		@Override
		public K getKey() {
			return key;
		}

		@Override
		public V getValue() {
			return value;
		}

		@Override
		public V setValue(V value) {
			throw new UnsupportedOperationException();
		}
	}

	protected final class WriteThroughEntry implements Map.Entry<K, V> {

		private final K key;
		private V value;

		protected WriteThroughEntry(K key, V value) {
			this.key = key;
			this.value = value;
		}

		@Override
		public K getKey() {
			return key;
		}

		@Override
		public V getValue() {
			return value;
		}

		@Override
		public V setValue(V newValue) {
			// The backing collection is updated first, so if that throws, the entry keeps its old
			// value.
			V oldValue = replaceValue(newValue);
			this.value = newValue;
			return oldValue;
		}

		/**
		 * Removes the entry's value from the key's collection and adds newValue, or throws
		 * IllegalStateException if the old value is gone. Example: a collection holding 1 and 2,
		 * entry value 2, and setValue(5) leaves the collection holding 1 and 5.
		 */
		protected V replaceValue(V newValue) {
			C values = get(key);
			if (values.remove(value)) {
				values.add(newValue);
				return value;
			}
			throw new IllegalStateException();
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Map.Entry))
				return false;
			Entry e = (Entry) o;
			return equalOrBothNull(key, e.getKey()) && equalOrBothNull(value, e.getValue());
		}

		@Override
		public int hashCode() {
			return (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
		}

		@Override
		public String toString() {
			return key + "=" + value;
		}
	}

	/**
	 * write true gives an entry whose setValue changes the collection; false gives a read-only
	 * one.
	 */
	protected Map.Entry<K, V> createEntry(K key, V value, boolean write) {
		return write ? new WriteThroughEntry(key, value) : new ImmutableEntry<K, V>(key, value);
	}

	protected void promoteToHard(K key, C hardCollection) {
		// Succeeds only if the cached reference still holds exactly hardCollection. On a mismatch,
		// the cache entry is put back before throwing, so the weak tier is left as it was.
		WeakValueEntry<K, C> weakEntry = cache.remove(key);
		if (weakEntry != null) {
			C weakValues = weakEntry.get();
			if (weakValues == hardCollection) {
				weakEntry.clear();
				map.put(key, hardCollection);
			} else {
				cache.put(key, weakEntry);
				throw new IllegalArgumentException("Wrong collection for key " + key);
			}
		} else
			throw new IllegalStateException("Not a weak entry for key " + key);
	}

	protected void demoteToWeak(K key, C weakCollection) {
		// Returns quietly if weakCollection is already the weak collection for key. Throws
		// IllegalStateException if the key has no hard collection, and IllegalArgumentException if
		// it has a different one.
		C hardValues = map.get(key);
		if (hardValues != weakCollection)
			if (hardValues == null) {
				WeakValueEntry<K, C> weakEntry = cache.get(key);
				if (weakEntry != null && weakEntry.get() == weakCollection)
					return;
				throw new IllegalStateException("Not a hard entry for key " + key);
			} else
				throw new IllegalArgumentException("Wrong collection for key " + key);

		// Unlike in clearMap and moveToCache, the demoted collection keeps its contents.
		map.remove(key);
		Object previous = cache.put(key, new WeakValueEntry<K, C>(key, weakCollection, queue));
		assert previous == null;
	}

	static boolean equalOrBothNull(Object o1, Object o2) {
		return o1 == null ? o2 == null : o1.equals(o2);
	}

	@Override
	protected void clearMap(Object stash) {
		// Each hard collection moves to the cache and is emptied. A caller still holding it sees
		// an empty collection, which get returns again for as long as it lives.
		for (Iterator<Map.Entry<K, C>> it = map.entrySet().iterator(); it.hasNext();) {
			Map.Entry<K, C> e = it.next();
			it.remove();
			K key = e.getKey();
			C values = e.getValue();
			Object previous = cache.put(key, new WeakValueEntry<K, C>(key, values, queue));
			assert previous == null;
			values.clear();
		}
	}

	/**
	 * By default createHookValue returns null and onReplace does nothing; both are protected and
	 * can be overridden.
	 */
	protected Object createHookValue(K key, C collection) {
		return null;
	}

	protected void onReplace(K key, C oldCollection, C newCollection, Object hookValue) {
	}

	@Override
	protected Object prepareRemove(Object exchange) {
		return null;
	}

	/**
	 * A removed collection goes to the weak cache emptied; a null collection is skipped.
	 */
	protected void moveToCache(Object key, C weakCollection, Object hookValue) {
		if (weakCollection != null) {
			K k = (K) key;
			Object previous = cache.put(k, new WeakValueEntry<K, C>(k, weakCollection, queue));
			assert previous == null;
			weakCollection.clear();
		}
	}

	@Override
	protected Object prepareClear() {
		return null;
	}

	@Override
	protected void afterClear(Object stash) {
	}

	/**
	 * preparePut and afterPut go to the createHookValue and onReplace hooks above, and afterRemove
	 * goes to moveToCache.
	 */
	@Override
	protected Object preparePut(K key, C value) {
		return createHookValue(key, value);
	}

	@Override
	protected void afterRemove(Object key, C weakValue, Object hookValue) {
		moveToCache(key, weakValue, hookValue);
	}

	@Override
	protected void afterPut(K key, C oldValue, C newValue, Object hookValue) {
		onReplace(key, oldValue, newValue, hookValue);
	}

	/**
	 * Goes to putCollection, which throws, so put never fills the hard map.
	 */
	@Override
	public C put(K k, C c) {
		return putCollection(k, c);
	}
}
