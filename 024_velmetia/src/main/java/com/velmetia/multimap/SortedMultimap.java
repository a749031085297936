/*
 * A SortedMap whose values carry their own keys: a KeyExtractor derives each value's key, and the
 * data sits in one backing SortedMap, which is a TreeMap unless one is supplied. The head, sub and
 * tail methods wrap the matching range of that backing map in a new SortedMultimap with the same
 * extractor. The raw SortedMap and SortedBiMap range overrides cast their bounds to K and go to
 * those typed methods. The values view is a SortedValueSet, which orders values by their extracted
 * keys and turns value bounds into key ranges.
 */
package com.velmetia.multimap;

import com.velmetia.bidimap.ForwardingSortedMap;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;

public class SortedMultimap<K, V> extends KeyIndexedMap<K, V> implements SortedBiMap<K, V> {

	public SortedMultimap(Comparator<? super K> comparator, KeyedMap.KeyExtractor<? extends K> keyExtractor) {
		super(new TreeMap<K, V>(comparator), keyExtractor);
	}

	public SortedMultimap(KeyedMap.KeyExtractor<? extends K> keyExtractor) {
		super(new TreeMap<K, V>(), keyExtractor);
	}

	public SortedMultimap(SortedMap<K, V> map, KeyedMap.KeyExtractor<? extends K> keyExtractor) {
		super(map, keyExtractor);
	}

	/**
	 * Each constructor hands a SortedMap to the superclass, and this cast expects to find it in
	 * map.
	 */
	private SortedMap<K, V> sortedMap() {
		return (SortedMap<K, V>) super.map;
	}

	/**
	 * The bound is exclusive, as in SortedMap.headMap, and the result shares keyExtractor with
	 * this map.
	 */
	public SortedBiMap<K, V> headMultimap(K toKey) {
		return new SortedMultimap(sortedMap().headMap(toKey), keyExtractor);
	}

	public SortedBiMap<K, V> subMultimap(K fromKey, K toKey) {
		return new SortedMultimap(sortedMap().subMap(fromKey, toKey), keyExtractor);
	}

	public SortedBiMap<K, V> tailMultimap(K fromKey) {
		return new SortedMultimap(sortedMap().tailMap(fromKey), keyExtractor);
	}

	@Override
	public Comparator<? super K> comparator() {
		return sortedMap().comparator();
	}

	@Override
	public K firstKey() {
		return sortedMap().firstKey();
	}

	@Override
	public K lastKey() {
		return sortedMap().lastKey();
	}

	@Override
	public SortedSet<K> keySet() {
		return new ForwardingSortedMap.SortedKeySet<K>(sortedMap());
	}

	@Override
	public SortedSet<Map.Entry<K, V>> entrySet() {
		return new ForwardingSortedMap.SortedEntrySet<K, V>(sortedMap());
	}

	/**
	 * The cast holds only when the inherited values() returns the set that createValuesSet builds.
	 */
	@Override
	public SortedSet<V> values() {
		return (SortedSet<V>) super.values();
	}

	@Override
	protected Set<V> createValuesSet() {
		return new SortedValueSet<K, V>(sortedMap(), keyExtractor);
	}

	/**
	 * Bounds are cast to K unchecked, so a key of the wrong type is only caught when the backing
	 * map compares it.
	 */
	@Override
	public SortedMap subMap(Object fromKey, Object toKey) {
		return subMultimap((K) fromKey, (K) toKey);
	}

	@Override
	public SortedBiMap subView(Object fromKey, Object toKey) {
		return subMultimap((K) fromKey, (K) toKey);
	}

	@Override
	public SortedMap tailMap(Object fromKey) {
		return tailMultimap((K) fromKey);
	}

	@Override
	public SortedBiMap tailView(Object fromKey) {
		return tailMultimap((K) fromKey);
	}

	@Override
	public SortedMap headMap(Object toKey) {
		return headMultimap((K) toKey);
	}

	@Override
	public SortedBiMap headView(Object toKey) {
		return headMultimap((K) toKey);
	}

	/**
	 * Range operations go to a factory that turns value bounds into key ranges of the backing map.
	 */
	public static final class SortedValueSet<K, V> extends ValueSet<K, V> implements SortedSet<V> {

		private final ForwardingSortedMap.SortedSetViewFactory<V> factory;
		/**
		 * Built on the first call to comparator() and reused after that.
		 */
		private Comparator<V> comparator;

		public SortedValueSet(SortedMap<K, V> map, KeyedMap.KeyExtractor<? extends K> keyExtractor, Collection<V> collection, ForwardingSortedMap.SortedSetViewFactory<V> factory) {
			super(map, keyExtractor, collection);
			this.factory = factory;
		}

		/**
		 * Each bound value is turned into its key through keyExtractor, and the matching range of
		 * map is wrapped. Example: with integer keys, headSet(v) where v's key is 10 holds the
		 * values whose keys are below 10.
		 */
		public SortedValueSet(final SortedMap<K, V> map, final KeyedMap.KeyExtractor<? extends K> keyExtractor) {
			this(map, keyExtractor, map.values(), new ForwardingSortedMap.SortedSetViewFactory<V>() {

				@Override
				public SortedSet<V> headView(SortedSet<V> set, V toValue) {
					return new SortedValueSet<K, V>(map.headMap(keyExtractor.getKey(toValue)), keyExtractor);
				}

				@Override
				public SortedSet<V> subView(SortedSet<V> set, V fromValue, V toValue) {
					return new SortedValueSet<K, V>(map.subMap(keyExtractor.getKey(fromValue), keyExtractor.getKey(toValue)), keyExtractor);
				}

				@Override
				public SortedSet<V> tailView(SortedSet<V> set, V fromValue) {
					return new SortedValueSet<K, V>(map.tailMap(keyExtractor.getKey(fromValue)), keyExtractor);
				}
			});
		}

		/**
		 * Here range views go through the multimap's own headView, subView and tailView, and
		 * return their values().
		 */
		public SortedValueSet(final SortedBiMap<K, V> multimap, Collection<V> collection) {
			this(multimap, multimap.getKeyExtractor(), collection, new ForwardingSortedMap.SortedSetViewFactory<V>() {

				@Override
				public SortedSet<V> headView(SortedSet<V> set, V toValue) {
					return multimap.headView(multimap.getKeyExtractor().getKey(toValue)).values();
				}

				@Override
				public SortedSet<V> subView(SortedSet<V> set, V fromValue, V toValue) {
					return multimap.subView(multimap.getKeyExtractor().getKey(fromValue), multimap.getKeyExtractor().getKey(toValue)).values();
				}

				@Override
				public SortedSet<V> tailView(SortedSet<V> set, V fromValue) {
					return multimap.tailView(multimap.getKeyExtractor().getKey(fromValue)).values();
				}
			});
		}

		@Override
		public Comparator<? super V> comparator() {
			Comparator<V> result;
			if (this.comparator != null)
				result = this.comparator;
			else
				result = this.comparator = createComparator();
			return result;
		}

		private Comparator<V> createComparator() {
			return new Comparator<V>() {

				@Override
				public int compare(V o1, V o2) {
					// A null value maps to a null key without calling the extractor.
					K k1 = o1 == null ? null : keyExtractor.getKey(o1), k2 = o2 == null ? null : keyExtractor.getKey(o2);
					final Comparator comparator = ((SortedMap) map).comparator();
					// Without a comparator, keys use natural order. When only k1 is null, the call
					// is flipped onto k2 and negated, so that k2's compareTo receives the null;
					// for example, k2.compareTo(null) returning 1 gives -1.
					if (comparator == null) {
						// Identity covers the case where both keys are null.
						if (k1 == k2)
							return 0;
						else if (k1 == null)
							return -Integer.signum(((Comparable) k2).compareTo(k1));
						else
							return ((Comparable) k1).compareTo(k2);
					}
					return comparator.compare(k1, k2);
				}
			};
		}

		@Override
		public V first() {
			// Reads the value under the lowest key. On an empty map, firstKey throws
			// NoSuchElementException.
			return map.get(((SortedMap<K, V>) map).firstKey());
		}

		@Override
		public V last() {
			return map.get(((SortedMap<K, V>) map).lastKey());
		}

		@Override
		public SortedSet<V> headSet(V toValue) {
			return factory.headView(this, toValue);
		}

		@Override
		public SortedSet<V> subSet(V fromValue, V toValue) {
			return factory.subView(this, fromValue, toValue);
		}

		@Override
		public SortedSet<V> tailSet(V fromValue) {
			return factory.tailView(this, fromValue);
		}
	}

}
