/*
 * Adapts any SortedMap into a SortedViewMap. Each map operation is forwarded to the wrapped
 * delegate, and sorted key and entry set views are built over the delegate's own keySet and
 * entrySet. Range requests on the map wrap the delegate's headMap, tailMap or subMap in a new
 * forwarding map, so writes through a range reach the delegate. The set views send their own
 * headSet, subSet and tailSet calls to a SortedSetViewFactory. The factory turns an element bound
 * into a key bound and returns a fresh view over the matching range of the map. Entry views order
 * entries by key alone.
 */
package com.velmetia.bidimap;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;

public class ForwardingSortedMap<K,V> implements SortedViewMap<K, V> {
	final SortedMap<K,V> delegate;
	/**
	 * Built on the first call to sortedEntrySet and reused after that; keySetView below follows
	 * the same lazy pattern.
	 */
	private transient SortedEntrySet<K,V> entrySetView;
	private transient SortedKeySet<K> keySetView;
	
	public ForwardingSortedMap(SortedMap<K,V> delegate) {
		this.delegate = delegate;
	}
	
	@Override
	public void clear() {
		delegate.clear();
	}

	@Override
	public Comparator<? super K> comparator() {
		return delegate.comparator();
	}

	@Override
	public boolean containsKey(Object key) {
		return delegate.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return delegate.containsValue(value);
	}

	@Override
	public SortedSet<java.util.Map.Entry<K, V>> sortedEntrySet() {
		SortedEntrySet<K, V> e = entrySetView;
		// Wraps the raw delegate, so the entry set's range views come from the delegate's subMap,
		// headMap and tailMap.
		return (e != null ? e : (entrySetView = new SortedEntrySet<>(delegate)));
	}

	@Override
	public boolean equals(Object o) {
		return delegate.equals(o);
	}

	@Override
	public K firstKey() {
		return delegate.firstKey();
	}

	@Override
	public V get(Object key) {
		return delegate.get(key);
	}

	@Override
	public int hashCode() {
		return delegate.hashCode();
	}

	@Override
	public SortedViewMap<K, V> headSortedMap(K toKey) {
		// Each call returns a new wrapper backed by the delegate's head map, so puts and removes
		// through it change this map.
		return new ForwardingSortedMap<>(delegate.headMap(toKey));
	}

	@Override
	public boolean isEmpty() {
		return delegate.isEmpty();
	}

	@Override
	public SortedSet<K> sortedKeySet() {
		SortedKeySet<K> ks = keySetView;
		return (ks != null ? ks : (keySetView = new SortedKeySet<>(delegate)));
	}

	@Override
	public K lastKey() {
		return delegate.lastKey();
	}

	@Override
	public V put(K key, V value) {
		return delegate.put(key, value);
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		delegate.putAll(m);
	}

	@Override
	public V remove(Object key) {
		return delegate.remove(key);
	}

	@Override
	public int size() {
		return delegate.size();
	}

	@Override
	public SortedViewMap<K, V> subSortedMap(K fromKey, K toKey) {
		return new ForwardingSortedMap<>(delegate.subMap(fromKey, toKey));
	}

	@Override
	public SortedViewMap<K, V> tailSortedMap(K fromKey) {
		return new ForwardingSortedMap<>(delegate.tailMap(fromKey));
	}

	@Override
	public Collection<V> values() {
		return delegate.values();
	}

	/**
	 * Comparator for Entry values. This comparator
	 * only compares by <b>key</b>, using {@code keyComparator} if it
	 * is set and the keys' natural ordering otherwise; in the latter
	 * case a {@code ClassCastException} is thrown for keys that are
	 * not Comparable.
	 */
	private static final class EntryComparator<K> implements Comparator
	{
		private final Comparator<? super K> keyComparator;

		public EntryComparator(Comparator<? super K> keyComparator)
		{
			this.keyComparator = keyComparator;
		}

		public int compareEntries(java.util.Map.Entry<K,?> lhs, java.util.Map.Entry<K,?> rhs)
		{
			// The same entry object, or two null entries, compares equal without reading any key.
			if (lhs == rhs)
				return 0;

			// A null entry is treated as having a null key.
			K lhsKey = (lhs == null ? null : lhs.getKey());
			K rhsKey = (rhs == null ? null : rhs.getKey());

			// Identical key references, including two null keys, are equal without calling
			// compareTo.
			if (lhsKey == rhsKey)
				return 0;

			if (this.keyComparator == null)
			{
				// With no comparator, the non-null key drives the natural ordering. When only rhs
				// has a key, its result is negated so the sign still describes lhs relative to
				// rhs.
				if (lhsKey != null)
				{
					@SuppressWarnings("unchecked")
					Comparable<K> lhsComparable = (Comparable<K>) lhsKey;
					return lhsComparable.compareTo(rhsKey);
				}
				else
				{
					@SuppressWarnings("unchecked")
					Comparable<K> rhsComparable = (Comparable<K>) rhsKey;
					return -(rhsComparable.compareTo(lhsKey));
				}
			}
			else
				return this.keyComparator.compare(lhsKey, rhsKey);
		}

		@SuppressWarnings("unchecked")
		@Override
		public int compare(Object lhs, Object rhs)
		{
			return this.compareEntries((java.util.Map.Entry<K,?>) lhs,
									   (java.util.Map.Entry<K,?>) rhs);
		}
	}

	/**
	 * Sorted set of a map's entries, ordered by key; the three constructors differ only in how
	 * range views are produced.
	 */
	public static final class SortedEntrySet<K,V> extends ForwardingSortedSet<Map.Entry<K, V>> {

		private final SortedMap<K,V> sortedMap;
		private transient EntryComparator<K> comparatorView;

		public SortedEntrySet(SortedMap<K,V> map)
		{
			// Range views re-wrap the raw map's subMap, headMap or tailMap, and a null bound entry
			// becomes a null key bound.
			super(map.entrySet(), new SortedSetViewFactory<Map.Entry<K, V>>() {

				@Override
				public SortedSet<Map.Entry<K, V>> subView(SortedSet<Map.Entry<K, V>> underlying, Map.Entry<K, V> from, Map.Entry<K, V> to) {
					return new SortedEntrySet<>(map.subMap(from == null ? null : from.getKey() , to == null ? null : to.getKey()));
				}

				@Override
				public SortedSet<Map.Entry<K, V>> headView(SortedSet<Map.Entry<K, V>> underlying, Map.Entry<K, V> to) {
					return new SortedEntrySet<>(map.headMap(to == null ? null : to.getKey()));
				}

				@Override
				public SortedSet<Map.Entry<K, V>> tailView(SortedSet<Map.Entry<K, V>> underlying, Map.Entry<K, V> from) {
					return new SortedEntrySet<>(map.tailMap(from == null ? null : from.getKey()));
				}

			});
			this.sortedMap = map;
		}

		public SortedEntrySet(SortedViewMap<K, V> map, Set<Map.Entry<K, V>> entrySet)
		{
			// Range views come from the SortedViewMap's own range maps, so the returned entry sets
			// are whatever those maps' sortedEntrySet gives.
			super(entrySet, new SortedSetViewFactory<Map.Entry<K, V>>() {

				@Override
				public SortedSet<Map.Entry<K, V>> subView(SortedSet<Map.Entry<K, V>> underlying, Map.Entry<K, V> from, Map.Entry<K, V> to) {
					return map.subSortedMap(from == null ? null : from.getKey() , to == null ? null : to.getKey()).sortedEntrySet();
				}

				@Override
				public SortedSet<Map.Entry<K, V>> headView(SortedSet<Map.Entry<K, V>> underlying, Map.Entry<K, V> to) {
					return map.headSortedMap(to == null ? null : to.getKey()).sortedEntrySet();
				}

				@Override
				public SortedSet<Map.Entry<K, V>> tailView(SortedSet<Map.Entry<K, V>> underlying, Map.Entry<K, V> from) {
					return map.tailSortedMap(from == null ? null : from.getKey()).sortedEntrySet();
				}
			});
			this.sortedMap = map;
		}
		
		public SortedEntrySet(SortedMap<K, V> sortedMap,
							  Set<Map.Entry<K, V>> set,
							  SortedSetViewFactory<java.util.Map.Entry<K, V>> viewFactory)
		{
			super(set, viewFactory);
			this.sortedMap = sortedMap;
		}
		
		@Override
		public Comparator<? super java.util.Map.Entry<K, V>> comparator() {
			EntryComparator<K> c = comparatorView;
			// Built lazily from the map's key comparator; a null comparator means natural key
			// order inside EntryComparator.
			return (c != null ? c : (comparatorView = new EntryComparator<K>(sortedMap.comparator())));
		}

		public Map.Entry<K, V> firstEntry() {
			// On an empty set the iterator's next throws NoSuchElementException, matching what
			// SortedSet.first requires.
			return iterator().next();
		}

		public Map.Entry<K, V> lastEntry() {
			Map.Entry<K, V> entry;
			// Walks the whole iterator to reach the final entry, so the cost grows with the set's
			// size. The do-while calls next before hasNext, so an empty set throws
			// NoSuchElementException as well.
			Iterator<Map.Entry<K, V>> iter = iterator();
			do
			{
				entry = iter.next();
			} while(iter.hasNext());
			
			return entry;
		}

		@Override
		public Map.Entry<K, V> last() {
			return lastEntry();
		}

		@Override
		public java.util.Map.Entry<K, V> first() {
			return firstEntry();
		}
	}

	/**
	 * Sorted view of a map's keys; the comparator, first and last come from the map rather than
	 * from the wrapped key set.
	 */
	public static final class SortedKeySet<K> extends ForwardingSortedSet<K> {

		private final SortedMap<K,?> sortedMap;
		
		public SortedKeySet(SortedViewMap<K, ?> map, Set<K> keySet)
		{
			super(keySet, new SortedSetViewFactory<K>() {

				@Override
				public SortedSet<K> subView(SortedSet<K> underlying, K from, K to) {
					return map.subSortedMap(from, to).sortedKeySet();
				}

				@Override
				public SortedSet<K> headView(SortedSet<K> underlying, K to) {
					return map.headSortedMap(to).sortedKeySet();
				}

				@Override
				public SortedSet<K> tailView(SortedSet<K> underlying, K from) {
					return map.tailSortedMap(from).sortedKeySet();
				}
			});
			this.sortedMap = map;
		}

		public SortedKeySet(SortedMap<K, ?> sortedMap, Set<K> set, SortedSetViewFactory<K> viewFactory) {
			super(set, viewFactory);
			this.sortedMap = sortedMap;
		}

		public SortedKeySet(SortedMap<K, ?> map)
		{
			// Range views re-wrap the raw map's range maps and pass the key bounds through
			// unchanged.
			super(map.keySet(), new SortedSetViewFactory<K>() {

				@Override
				public SortedSet<K> subView(SortedSet<K> underlying, K from, K to) {
					return new SortedKeySet<>(map.subMap(from, to));
				}

				@Override
				public SortedSet<K> headView(SortedSet<K> underlying, K to) {
					return new SortedKeySet<>(map.headMap(to));
				}

				@Override
				public SortedSet<K> tailView(SortedSet<K> underlying, K from) {
					return new SortedKeySet<>(map.tailMap(from));
				}
			});
			this.sortedMap = map;
		}

		@Override
		public Comparator<? super K> comparator() {
			return sortedMap.comparator();
		}

		@Override
		public K first() {
			return sortedMap.firstKey();
		}

		@Override
		public K last() {
			return sortedMap.lastKey();
		}
	}

	/**
	 * Turns a range request on a sorted set view into a new view; implementations receive the view
	 * being split as underlying, along with the element bounds as given.
	 */
	public interface SortedSetViewFactory<E>
	{
		SortedSet<E> subView(SortedSet<E> underlying, E from, E to);
		SortedSet<E> headView(SortedSet<E> underlying, E to);
		SortedSet<E> tailView(SortedSet<E> underlying, E from);
	}

	/**
	 * Forwards every plain set operation to the wrapped set and only range views to the factory;
	 * subclasses supply comparator, first and last.
	 */
	public static abstract class ForwardingSortedSet<E> implements SortedSet<E> {

		private final SortedSetViewFactory<E> viewFactory;
		final Set<E> set;

		public ForwardingSortedSet(Set<E> set, SortedSetViewFactory<E> viewFactory) {
			this.set = set;
			this.viewFactory = viewFactory;
		}

		@Override
		public boolean add(E e) {
			return set.add(e);
		}

		@Override
		public boolean addAll(Collection<? extends E> c) {
			return set.addAll(c);
		}

		@Override
		public void clear() {
			set.clear();
		}

		@Override
		public boolean contains(Object o) {
			return set.contains(o);
		}

		@Override
		public boolean containsAll(Collection<?> c) {
			return set.containsAll(c);
		}

		@Override
		public boolean equals(Object o) {
			return set.equals(o);
		}

		@Override
		public int hashCode() {
			return set.hashCode();
		}

		@Override
		public boolean isEmpty() {
			return set.isEmpty();
		}

		@Override
		public Iterator<E> iterator() {
			return set.iterator();
		}

		@Override
		public boolean remove(Object o) {
			return set.remove(o);
		}

		@Override
		public boolean removeAll(Collection<?> c) {
			return set.removeAll(c);
		}

		@Override
		public boolean retainAll(Collection<?> c) {
			return set.retainAll(c);
		}

		@Override
		public int size() {
			return set.size();
		}

		@Override
		public Object[] toArray() {
			return set.toArray();
		}

		@Override
		public <T> T[] toArray(T[] a) {
			return set.toArray(a);
		}

		@Override
		public SortedSet<E> headSet(E toElement) {
			// Passes this view itself as underlying, so a factory can tell which view is being
			// split.
			return viewFactory.headView(this, toElement);
		}

		@Override
		public SortedSet<E> subSet(E fromElement, E toElement) {
			return viewFactory.subView(this, fromElement, toElement);
		}

		@Override
		public SortedSet<E> tailSet(E fromElement) {
			return viewFactory.tailView(this, fromElement);
		}
	}
}
