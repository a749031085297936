/*
 * Maps each key to a collection of values. Some collections are held as strong entries in the
 * wrapped map, and others only through weak references that the garbage collector may clear.
 * Reading a key returns the strong collection if there is one, else a still-reachable weak one,
 * else a new collection from the factory that is registered weakly. makeStrong and makeWeak move a
 * collection between the two stores. Removing or clearing keys empties strong collections and
 * demotes them to weak ones. The flat values and entries views walk only the strong map, and whole
 * collections cannot be put directly.
 */
package com.velmetia.bidimap;

import com.velmetia.collect.hooks.HookedMap;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

public class WeakCollectionMultimap<K,V,C extends Collection<V>> extends HookedMap implements MultiValueMap
{
	private transient Collection<V> valuesView;
	private transient Collection<Map.Entry<K, V>> entriesView;
	protected final CollectionFactory<V,C> factory;
	/**
	 * Keys whose collection is held only weakly; a key is expected in at most one of this map and
	 * the delegate, which the asserts on put rely on.
	 */
	protected final Map<K, WeakEntry<K,C>> weakEntries;
	protected final Class<K> keyType;
	/**
	 * Receives each WeakEntry after its collection is collected; expungeStaleEntries drains it.
	 */
	protected final ReferenceQueue<C> referenceQueue;
	
	/**
	 * Lets a subclass supply its own weak store and queue; all four arguments must be non-null.
	 */
	protected WeakCollectionMultimap(Map<K, C> map,
									 Map<K, WeakEntry<K,C>> weakEntries,
									 Class<K> keyType, 
									 CollectionFactory<V,C> factory,
									 ReferenceQueue<C> referenceQueue)
	{
		super(map);
		if (keyType == null || factory == null || referenceQueue == null || weakEntries == null)
			throw new NullPointerException();
		this.referenceQueue = referenceQueue;
		this.keyType = keyType;
		this.factory = factory;
		this.weakEntries = weakEntries;
	}
	
	public WeakCollectionMultimap(Map<K, C> map,
								  Class<K> keyType, 
								  CollectionFactory<V,C> factory)
	{
		super(map);
		if (keyType == null || factory == null)
			throw new NullPointerException();
		this.referenceQueue = new ReferenceQueue<C>();
		this.keyType = keyType;
		this.factory = factory;
		this.weakEntries = new LinkedHashMap<K, WeakEntry<K,C>>();
	}

	public WeakCollectionMultimap(Map<K, C> map,
	                              Class<K> cls,
	                              Class<? extends Collection> collectionType)
	{
		super(map);
		if (cls == null || collectionType == null)
			throw new NullPointerException();
		this.referenceQueue = new ReferenceQueue<C>();
		this.keyType = cls;
		// Looks the factory up by collection class; the cast is unchecked, so a mismatched factory
		// shows up only when its collections are used.
		this.factory = (CollectionFactory<V,C>) FactoryRegistry.getInstance().getFactory(collectionType);
		this.weakEntries = new LinkedHashMap<K, WeakEntry<K,C>>();
	}

	public CollectionFactory<V,C> getFactory()
	{
		return factory;
	}

	
	@Override
	public boolean containsKey(Object key)
	{
		// Any key of keyType counts as present even without a collection, because get creates an
		// empty collection for it on demand.
		if (delegate.containsKey(key) || keyType.isInstance(key))
			return true;
		return false;
	}

	/**
	 * Tries the strong map, then a live weak entry, then creates a collection; a key not of
	 * keyType fails the cast with ClassCastException. For example, if a key's weak collection has
	 * been collected, e is non-null but e.get() is null, so a fresh collection replaces it.
	 */
	public C getCollection(Object key)
	{
		C c = (C) delegate.get(key);
		if (c == null)
		{
			WeakEntry<K,C> e = weakEntries.get(key);
			if (e != null)
				c = e.get();
			
			if (c == null)
				c = createCollection(keyType.cast(key));
		}
		return c;
	}

	private final C createCollection(K key) 
	{
		
		// Drains collected entries first so weakEntries does not keep growing with dead
		// references.
		expungeStaleEntries();
		C c = factory.create(this, key);
		
		final WeakEntry<K,C> e = new WeakEntry<>(key, c, referenceQueue);
		weakEntries.put(key,e);
		return c;
	}
	
	private void expungeStaleEntries()
	{
		Object r;
		while ((r = referenceQueue.poll()) != null)
		{
			if (r instanceof WeakEntry<?,?>)
			{
				WeakEntry<?,?> e = (WeakEntry<?,?>) r;
				// Checks identity so that a dead entry cannot remove a newer live entry put under
				// the same key.
				if (weakEntries.get(e.key) == e)
					weakEntries.remove(e.key);
			}
		}
	}

	/**
	 * Like getCollection, but returns null instead of creating, so lookups from contains and
	 * remove leave no new weak entry behind.
	 */
	final C getExisting(Object key)
	{
		C c = (C) delegate.get(key);
		if (c == null)
		{
			WeakEntry<K,C> e = weakEntries.get(key);
			if (e != null)
				c = e.get();
		}
		return c;
	}

	public C putCollection(K key, C c)
	{
		throw new UnsupportedOperationException("Use get(key).addAll (value) instead");
	}

	@Override
	@SuppressWarnings("rawtypes")
	public void putAll(Map map)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public int size() 
	{
		return delegate.size();
	}

	@Override
	public Collection<V> allValues()
	{
		Collection<V> vs = valuesView;
		return (vs != null ? vs : (valuesView = createValues()));
	}

	protected Collection<V> createValues()
	{
		return new Values();
	}

	/**
	 * Flat view of every value across the strong collections; it can be read, cleared and trimmed
	 * through its iterator, but not added to.
	 */
	protected class Values extends AbstractCollection<V>
	{
		@Override
		public int size()
		{
			return allEntries().size();
		}

		@Override
		public boolean add(V v)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean addAll(Collection<? extends V> c)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public void clear()
		{
			WeakCollectionMultimap.this.clear();
		}

		@Override
		public boolean contains(Object obj)
		{
			// Scans each strong collection in turn, so the cost grows with the number of keys and
			// values.
			for (Object c : WeakCollectionMultimap.this.values())
				if (((Collection<V>) c).contains(obj))
					return true;
			return false;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (obj == this)
				return true;
			if (!(obj instanceof Collection<?>))
				return false;
			@SuppressWarnings("unchecked")
			final Collection<V> other = (Collection<V>) obj;
			try
			{
				// Equal sizes plus containment in both directions; collections that reject the
				// element types report unequal instead of throwing.
				return size() == other.size() && containsAll(other) && other.containsAll(this);
			}
			catch (ClassCastException unused)
			{
				return false;
			} catch (NullPointerException unused)
			{
				return false;
			} 
		}

		@Override
		public int hashCode()
		{
			// Sum of the non-null values' hashes, counting a value once per occurrence.
			int h = 0;
			for (V o : this)
				if (o != null)
					h += o.hashCode();
			return h;
		}

		@Override
		public Iterator<V> iterator()
		{
			return new ValueIterator();
		}
	}
	
	/**
	 * Projects the entry iterator onto values; remove deletes the last value from its key's
	 * collection.
	 */
	private final class ValueIterator implements Iterator<V>
	{
		private final Iterator<Map.Entry<K, V>> entryIterator;

		ValueIterator()
		{
			this.entryIterator = allEntries().iterator();
		}

		@Override
		public boolean hasNext()
		{
			return this.entryIterator.hasNext();
		}

		@Override
		public V next()
		{
			return this.entryIterator.next().getValue();
		}

		@Override
		public void remove()
		{
			this.entryIterator.remove();
		}
	}

	@Override
	public Collection<Map.Entry<K, V>> allEntries()
	{
		Collection<Map.Entry<K, V>> es = entriesView;
		return (es != null ? es : (entriesView = createEntries()));
	}

	protected Collection<Map.Entry<K, V>> createEntries()
	{
		return new EntrySet();
	}

	/**
	 * Flat key-value view. Adding goes into the key's collection, which is created if needed,
	 * while contains and remove only look at collections that already exist.
	 */
	protected class EntrySet extends AbstractCollection
	{
		public boolean addEntry(Map.Entry<K, V> e)
		{
			C c = getCollection(e.getKey());
			return c.add(e.getValue());
		}

		@Override
		public void clear()
		{
			WeakCollectionMultimap.this.clear();
		}

		@SuppressWarnings("unchecked")
		@Override
		public boolean contains(Object obj)
		{
			if (obj instanceof Map.Entry<?, ?>)
			{
				Map.Entry<?, ?> e = (Map.Entry<?, ?>) obj;
				C c = getExisting(e.getKey());
				if (c != null && c.contains(e.getValue()))
					return true;
			}
			return false;
		}

		@Override
		public Iterator<Map.Entry<K, V>> iterator()
		{
			return new EntryIterator();
		}

		@SuppressWarnings("unchecked")
		@Override
		public boolean remove(Object obj)
		{
			if (obj instanceof Map.Entry<?, ?>)
			{
				Map.Entry<?, ?> e = (Map.Entry<?, ?>) obj;
				C c = getExisting(e.getKey());
				if (c != null && c.remove(e.getValue()))
					return true;
			}
			return (false);
		}

		@Override
		public int size()
		{
			// Totals the sizes of the strong collections; weakEntries is not consulted, so
			// weak-only collections are not counted.
			int n = 0;
			for (Object c : WeakCollectionMultimap.this.values())
				n += ((Collection<?>) c).size();

			return (n);
		}

		@SuppressWarnings("unchecked")
		@Override
		public boolean add(Object value)
		{
			return (this.addEntry((Map.Entry<K, V>)value));
		}
	}
	
	/**
	 * Walks the map's entries and, within each, that collection's values, yielding one immutable
	 * key-value entry per value.
	 */
	private final class EntryIterator implements Iterator
	{
		private final Iterator<Map.Entry<K, C>> entryIterator;
		private Iterator<V> lastIterator;
		private Iterator<V> valueIterator;
		private K currentKey;

		EntryIterator()
		{
			entryIterator = WeakCollectionMultimap.this.entrySet().iterator();
			lastIterator = null;
			valueIterator = null;
			currentKey = null;
		}

		@Override
		public boolean hasNext()
		{
			// True if the current collection has more values; otherwise advance moves on to the
			// next non-empty collection.
			return (valueIterator != null && valueIterator.hasNext()) || advance();
		}

		public Map.Entry<K, V> nextEntry()
		{
			//
			// The user should call hasNext() first, but in case they don't
			// make sure that there is at least one more element.
			//
			if (valueIterator == null || !valueIterator.hasNext())
			{
				if (!advance())
					throw new NoSuchElementException();
			}

			// Remembered so that remove deletes from the collection that produced the last entry,
			// even after hasNext has advanced to another one.
			lastIterator = valueIterator;

			return createEntry(currentKey, valueIterator.next(), false);
		}

		@Override
		public void remove()
		{
			if (lastIterator == null)
				throw new IllegalStateException();

			lastIterator.remove();
		}

		private final boolean advance()
		{
			// Skips empty collections: with a->[] and b->[x], the first call passes a and stops on
			// b with x ready.
			while (entryIterator.hasNext())
			{
				Map.Entry<K, C> e = entryIterator.next();
				currentKey = e.getKey();
				Collection<V> valueContainer = e.getValue();
				valueIterator = valueContainer.iterator();

				if (valueIterator.hasNext())
					return true;
			}

			return false;
		}

		@Override
		public Object next()
		{
			return nextEntry();
		}
	}

	public interface CollectionFactory<V,C extends Collection<V>>
	{
		public <K> C create(WeakCollectionMultimap<K,V, C> map, K key);
	}
	
	public interface ArgsCollectionFactory<V,C extends Collection<V>> extends CollectionFactory<V,C>
	{
		CollectionFactory<V,C> withArgs(Object ... args);
	}

	/**
	 * Entry whose setValue swaps the value inside the key's collection; it is created when
	 * createEntry is asked for a mutable entry.
	 */
	protected final class WriteThroughEntry implements Map.Entry<K, V>
	{
		private final K key;
		private V value;

		protected WriteThroughEntry(K key, V value)
		{
			this.key = key;
			this.value = value;
		}

		@Override
		public K getKey()
		{
			return this.key;
		}

		@Override
		public V getValue()
		{
			return this.value;
		}

		@Override
		public V setValue(V v)
		{
			// replaceValue runs first, while the field still holds the old value that must be
			// removed.
			V oldValue = replaceValue(v);
			this.value = v;
			return oldValue;
		}

		protected V replaceValue(V v)
		{
			V oldValue = null;
			Collection<V> c = getCollection(this.key);
			// The old value must still be in the collection; otherwise nothing is added and
			// IllegalStateException is thrown.
			if (c.remove(this.value))
			{
				oldValue = this.value;
				c.add(v);
			}
			else
				throw new IllegalStateException();
			return (oldValue);
		}

		@Override
		public boolean equals(Object obj)
		{
			if ( obj instanceof Map.Entry<?, ?> )
			{
				Map.Entry<?, ?> e = (Map.Entry<?, ?>) obj;
				if (equalOrBothNull(this.key, e.getKey()) &&
					equalOrBothNull(this.value, e.getValue()))
					return true;
			}
			return false;
		}

		@Override
		public int hashCode()
		{
			return ((this.key == null) ? 0 : this.key.hashCode()) ^ ((this.value == null) ? 0 : this.value.hashCode());
		}

		@Override
		public String toString()
		{
			return (this.key + "=" + this.value);
		}
	}

	protected Map.Entry<K, V> createEntry(K key,
										  V value,
										  boolean mutable)
	{
		// The mutable flag picks a write-through entry; the entry iterator always asks for
		// immutable ones.
		return mutable ? new WriteThroughEntry(key, value) : new WeakCollectionMultimap.ImmutableEntry<K, V>(key, value);
	}

	static boolean equalOrBothNull(Object a, Object b)
	{
		return (a == null) ? (b == null) : a.equals(b);
	}

	/**
	 * Promotes a weakly held collection to the strong map; col must be the exact object held
	 * weakly for key.
	 */
	protected void makeStrong(K key, C col)
	{
		WeakEntry<K,C> e = weakEntries.remove(key);
		if (e == null)
			throw new IllegalStateException("Not a weak entry for key " + key);
		C existing = e.get ();
		if (existing != col)
		{
			// Puts the removed weak entry back so a failed call leaves both stores unchanged.
			weakEntries.put (key,e);
			throw new IllegalArgumentException("Wrong collection for key " + key);
		}
		// The entry is already out of weakEntries, so if it is ever polled, expunge's identity
		// check skips it.
		e.clear();
		delegate.put(key, col);
	}

	/**
	 * Demotes a strong collection to a weak entry. If col is not the strong one, a different
	 * strong collection is an IllegalArgumentException, a matching weak entry means there is
	 * nothing to do, and anything else is an IllegalStateException.
	 */
	protected void makeWeak(K key, C col)
	{
		C existing = (C) this.delegate.get (key);
		if (existing != col)
		{
			if (existing != null)
				throw new IllegalArgumentException("Wrong collection for key " + key);
			else
			{
				WeakEntry<K,C> e = this.weakEntries.get(key);
				if (e == null || e.get() != col)
					throw new IllegalStateException("Not a hard entry for key " + key);
				return;
			}
		}

		this.delegate.remove(key);
		Object previous = this.weakEntries.put(key,new WeakEntry<K,C>(key, col, referenceQueue));
		assert previous == null;
	}

	@Override
	protected void clearEntries(Object info)
	{
		// Moves each strong collection to a weak entry and empties it, so collection objects that
		// callers still hold stay valid but contain nothing.
		Iterator<Map.Entry<K,C>> it = this.delegate.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry<K,C>e = it.next();
			// Removing through the iterator keeps the traversal valid while the delegate shrinks.
			it.remove();
			K key = e.getKey();
			C col = e.getValue();
			Object previous = this.weakEntries.put(key,new WeakEntry<K, C>(key, col, referenceQueue));
			assert previous == null;

			col.clear();
		}
	}

	protected Object createValueOnAbsent(K key, C value)
	{
		return null;
	}

	protected void onReplace(K key, C oldValue, C newValue,
							 Object info)
	{
	}

	@Override
	protected Object captureRemoveKey(Object key) 
	{
		return null;
	}

	/**
	 * Reached through commitRemove with the removed collection, which is registered weakly and
	 * then emptied; a null value is ignored.
	 */
	protected void addWeakEntry(Object key, C value, Object captureInfo) 
	{
		if (value != null)
		{
			K k = (K) key;
			WeakEntry<K,C> e = new WeakEntry<K, C>(k,value, referenceQueue);
			Object previous = weakEntries.put(k, e);
			assert previous == null;

			value.clear();
		}
	}

	@Override
	protected Object captureClear()
	{
		return null;
	}

	@Override
	protected void finishClear(Object info)
	{
	}

	@Override
	public Object get(Object key)
	{
		// Never returns null for a key of keyType, since getCollection creates missing
		// collections.
		return getCollection(key);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void commitRemove(Object key, Object value, Object captureInfo)
	{
		addWeakEntry(key, (C) value, captureInfo);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void commitPut(Object key, Object oldValue, Object newValue, Object info)
	{
		onReplace((K) key, (C) oldValue, (C) newValue, info);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object put(Object key, Object value)
	{
		// putCollection always throws, so whole collections can never be stored through put.
		return putCollection((K) key, (C) value);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Object capturePutValue(Object key, Object value)
	{
		return createValueOnAbsent((K) key, (C) value);
	}

	/**
	 * Weak reference to a collection that also acts as a map entry for its key.
	 */
	protected final static class WeakEntry<K,V> extends WeakReference<V> implements Map.Entry<K, V>
	{
		protected final K key;
		protected final int hash;

		public WeakEntry(K k, V v, ReferenceQueue<V> queue)
		{
			super(v, queue);
			this.key = k;
			// The hash is fixed at construction from key and collection, so it stays stable after
			// the collection is collected.
			this.hash = hashOf(k, v);
		}

		@Override
		public K getKey()
		{
			return this.key;
		}

		@Override
		public V getValue()
		{
			return this.get();
		}

		@Override
		public V setValue(V v)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public int hashCode()
		{
			return this.hash;
		}

		private static int hashOf(Object a, Object b)
		{
			return ( a == null ? 0 : a.hashCode () ) ^ ( b == null ? 0 : b.hashCode() );
		}

		@Override
		public boolean equals(Object obj) 
		{
			if (obj == this)
				return true;
			else if (obj == null || !( obj instanceof Map.Entry<?,?>) )
				return false;
			else
			{
				Map.Entry<?,?> other = (Map.Entry<?, ?>) obj;
				// Reads the referent once; after collection it is null, and then only entries with
				// a null value compare equal.
				Object oValue = this.get();
				return (this.key == null ? other.getKey() == null : this.key.equals(other.getKey()))
					&& (oValue == null ? other.getValue() == null : oValue.equals(other.getValue()));
			}
		}

	}

	/**
	 * Key-value pair handed out by the entry iterator; setValue always throws.
	 */
	protected static final class ImmutableEntry<K, V> implements Map.Entry<K, V>
	{
		private final K key;
		private final V value;

		public ImmutableEntry(K key, V value)
		{
			this.key = key;
			this.value = value;
		}

		@Override
		public K getKey()
		{
			return this.key;
		}

		@Override
		public V getValue()
		{
			return this.value;
		}

		@Override
		public V setValue(V value)
		{
			throw new UnsupportedOperationException();
		}
	}
}
