/*
 * A sorted variant whose backing map is a SortedMap (a TreeMap unless one is passed in), so keys,
 * entries and values iterate in key order. The head, sub and tail methods wrap the matching
 * SortedMap range views in new instances that share the same lookup, so writes through a range
 * reach the parent map. The value set is a SortedValueSet: it orders values by their looked-up
 * keys and builds its own ranges through a factory given at construction.
 */
package com.velmetia.bidimap;

import java.util.Collection;
import java.util.Comparator;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;

public class DefaultSortedBidiMap<K,V> extends DefaultBidiMap<K,V> implements SortedBidiMap<K,V> {
	
	public DefaultSortedBidiMap(Comparator<? super K> comparator, KeyedValues.KeyLookup<? extends K> keyTransformer) {
		super(new TreeMap<K, V>(comparator), keyTransformer);
	}
	
	public DefaultSortedBidiMap(KeyedValues.KeyLookup<? extends K> keyTransformer) {
		super(new TreeMap<K,V>(), keyTransformer);
	}
	
	/**
	 * The map is used as is. The cast in sortedMap holds because every constructor supplies a
	 * SortedMap.
	 */
	public DefaultSortedBidiMap(SortedMap<K,V> map,  KeyedValues.KeyLookup<? extends K> keyTransformer) {
		super(map, keyTransformer);
	}
	
	private SortedMap<K, V> sortedMap() {
		return (SortedMap<K,V>) this.map;
	}
	
	@Override
	public SortedBidiMap<K, V> headBidiMap(K toKey) {
		// Builds a new instance on each call; the bounds follow SortedMap.headMap, so toKey is
		// excluded.
		return new DefaultSortedBidiMap<>(sortedMap().headMap(toKey), this.keyTransformer);
	}

	@Override
	public SortedBidiMap<K, V> subBidiMap(K fromKey, K toKey) {
		return new DefaultSortedBidiMap<>(sortedMap().subMap(fromKey, toKey), this.keyTransformer);
	}

	@Override
	public SortedBidiMap<K, V> tailBidiMap(K fromKey) {
		return new DefaultSortedBidiMap<>(sortedMap().tailMap(fromKey), this.keyTransformer);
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
	
	/**
	 * Builds a new view wrapping the backing map on each call.
	 */
	@Override
	public SortedSet<K> sortedKeySet() {
		return new ForwardingSortedMap.SortedKeySet<K>(sortedMap());
	}
	
	@Override
	public SortedSet<Entry<K, V>> sortedEntrySet() {
		return new ForwardingSortedMap.SortedEntrySet<K, V>(sortedMap());
	}
	
	/**
	 * The cast holds because createValueSet is overridden below to return a SortedValueSet, which
	 * super.valueSet then caches.
	 */
	@Override
	public SortedSet<V> sortedValues() {
		return (SortedSet<V>)super.valueSet();
	}
	
	@Override
	protected Set<V> createValueSet() {
		return new SortedValueSet<K, V>(sortedMap(), super.keyTransformer);
	}
	
	/**
	 * keySet, entrySet, values and valueSet all return the sorted views, so plain Map callers get
	 * sorted types.
	 */
	@Override
	public Set<K> keySet() {
		return sortedKeySet();
	}
	
	@Override
	public Set<Entry<K, V>> entrySet() {
		return sortedEntrySet();
	}
	
	@Override
	public Collection<V> values() {
		return sortedValues();
	}
	
	@Override
	public Set<V> valueSet() {
		return sortedValues();
	}
	
	public static final class SortedValueSet<K,V> extends ValueSet<K, V>  implements SortedSet<V> {
		/**
		 * Builds the head, sub and tail views; comparator is created on first use.
		 */
		private final ForwardingSortedMap.SortedSetViewFactory<V> rangeFactory;
		private Comparator<V> comparator;
		
		public SortedValueSet(SortedMap<K,V> map, KeyedValues.KeyLookup<? extends K> keyTransformer, Collection<V> values, ForwardingSortedMap.SortedSetViewFactory<V> rangeFactory) {
			super(map, keyTransformer, values);
			this.rangeFactory = rangeFactory;
		}
		
		/**
		 * Range views turn value bounds into keys with the lookup and wrap the matching range of
		 * the backing map. Example: tailSet(v) where lookup(v) is 5 gives the values whose keys
		 * are at least 5.
		 */
		public SortedValueSet(SortedMap<K,V> map, KeyedValues.KeyLookup<? extends K> keyTransformer) {
			this(map, keyTransformer, map.values(), new ForwardingSortedMap.SortedSetViewFactory<V>() {
				
				@Override
				public SortedSet<V> headView(SortedSet<V> backingKeySet, V toKey) {
					return new SortedValueSet<K,V>(map.headMap(keyTransformer.lookup(toKey)), keyTransformer);
				}
				
				@Override
				public SortedSet<V> subView(SortedSet<V> backingKeySet, V fromKey, V toKey) {
					return new SortedValueSet<K,V>(map.subMap(keyTransformer.lookup(fromKey), keyTransformer.lookup(toKey)), keyTransformer);
				}
				
				@Override
				public SortedSet<V> tailView(SortedSet<V> backingKeySet, V fromKey) {					
					return new SortedValueSet<K,V>(map.tailMap(keyTransformer.lookup(fromKey)), keyTransformer);
				}
			});
		}
		
		/**
		 * Here ranges go through the bidi map's own head, sub and tail methods, and each result's
		 * sortedValues is the view.
		 */
		public SortedValueSet(SortedBidiMap<K,V> bidiMap, Collection<V> values) {
			this(bidiMap, bidiMap.keyLookup(), values, new ForwardingSortedMap.SortedSetViewFactory<V>() {
				
				@Override
				public SortedSet<V> headView(SortedSet<V> backingKeySet, V toKey) {
					return bidiMap.headBidiMap(bidiMap.keyLookup().lookup(toKey)).sortedValues();
				}
				
				@Override
				public SortedSet<V> subView(SortedSet<V> backingKeySet, V fromKey, V toKey) {
					return bidiMap.subBidiMap(bidiMap.keyLookup().lookup(fromKey), bidiMap.keyLookup().lookup(toKey)).sortedValues();
				}
				
				@Override
				public SortedSet<V> tailView(SortedSet<V> backingKeySet, V fromKey) {					
					return bidiMap.tailBidiMap(bidiMap.keyLookup().lookup(fromKey)).sortedValues();
				}
			});
		}
		
		
		@Override
		public Comparator<? super V> comparator() {
			// Created once on the first call and then reused.
			return comparator != null ? comparator : (comparator = createComparator());
		}
		
		private Comparator<V> createComparator() {
			return new Comparator<V>() {
				
				@Override
				public int compare(V o1, V o2) {
					// A null value maps to a null key without calling the lookup. With no
					// comparator, keys are compared as Comparable. When k1 is null,
					// k2.compareTo(k1) is computed and its sign is flipped; taking signum first
					// keeps the negation from overflowing on Integer.MIN_VALUE.
					K k1 = (o1==null) ? null : keyTransformer.lookup(o1);
					K k2 = (o2==null) ? null : keyTransformer.lookup(o2);
					final Comparator<? super K> comparator = ((SortedMap<K,V>)map).comparator();
					if (comparator == null) {
						if (k1 == k2) {
							return 0;
						} else if (k1 == null) {
							return -Integer.signum(((Comparable<K>)k2).compareTo(k1));
						}
						return (((Comparable<K>)k1).compareTo(k2));
					}
					// With a comparator, the keys are passed to it as they are, nulls included.
					return comparator.compare(k1, k2);
				}
			};
		}
		
		@Override
		public V first() {
			// Returns the value under the smallest key; on an empty map firstKey throws
			// NoSuchElementException.
			final SortedMap<K,V> sm = (SortedMap)super.map;
			return map.get(sm.firstKey());
		}
		
		@Override
		public V last() {
			final SortedMap<K,V> sm = (SortedMap)super.map;
			return map.get(sm.lastKey());
		}
		
		@Override
		public SortedSet<V> headSet(V toValue) {
			// Delegates to the factory, passing this set as the backing set.
			return rangeFactory.headView(this, toValue);
		}
		
		@Override
		public SortedSet<V> subSet(V fromValue, V toValue) {
			return rangeFactory.subView(this, fromValue, toValue);
		}
		
		@Override
		public SortedSet<V> tailSet(V fromValue) {
			return rangeFactory.tailView(this, fromValue);
		}
		
	}
}
