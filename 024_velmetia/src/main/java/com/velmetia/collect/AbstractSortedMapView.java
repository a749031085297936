/*
 * Adds sorted-key behaviour to an observable multimap. It reads the ordering and the first and
 * last keys from the wrapped map, and returns every key range as a RangedMapView that keeps a link
 * back to this view. The ranges come from the wrapped SortedListMultimap's own head, sub and tail
 * multimaps. The nested list variant swaps in list-aware observers and list-aware ranged views,
 * and leaves the per-index notification and state hooks to subclasses.
 */
package com.velmetia.collect;

import com.velmetia.bidimap.ForwardingSortedMap.SortedEntrySet;
import com.velmetia.bidimap.ForwardingSortedMap.SortedKeySet;
import com.velmetia.collect.AbstractObservableMultimap.ObservableListMultimap.KeyListObserver;
import com.velmetia.collect.AbstractObservableMultimap.ObservableListMultimap.PairedListObserver;
import com.velmetia.collect.MultimapObserver.ListMultimapObserver;
import com.velmetia.collect.hooks.CollectionFilter;
import com.velmetia.collect.hooks.CollectionListener;
import com.velmetia.multimap.AbstractCollectionFactory;
import com.velmetia.multimap.Multimap;
import com.velmetia.multimap.SortedListMultimap;
import com.velmetia.multimap.SortedMultimapView;
import com.velmetia.multimap.WeakMultimap;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;

public abstract class AbstractSortedMapView<K, V, C extends Collection<V>> extends AbstractObservableMultimap<K, V, C>
		implements SortedListMultimap<K, V, C> {
	
	public AbstractSortedMapView(SortedListMultimap<K, V, C> multimap,
			Class<? extends Collection> collectionClass) {
		super(multimap, collectionClass);
	}
	
	public AbstractSortedMapView(SortedMap<K, C> map, Class<K> keyClass,
			AbstractCollectionFactory<V, C> collectionFactory) {
		super(map, keyClass, collectionFactory);
	}
	
	/**
	 * Used by RangedMapView to build a range over a sub-multimap that reuses the parent's observer
	 * factory instead of a collection class.
	 */
	protected AbstractSortedMapView(SortedListMultimap<K, V, C> multimap,
			CollectionFilter<V, C> observerFactory) {
		super(multimap, observerFactory);
	}
	
	@Override
	public SortedSet<K> keySet() {
		// Pairs the superclass key set with this view in a SortedKeySet so the result can be
		// returned as a SortedSet.
		return new SortedKeySet<>(this, super.keySet());
	}
	
	@Override
	public SortedSet<Map.Entry<K, C>> entrySet() {
		// Same pairing as keySet, for entries, so the entry set is also returned as a SortedSet.
		return new SortedEntrySet<>(this, super.entrySet());
	}
	
	@Override
	public SortedListMultimap<K, V, C> headMultimap(K toKey) {
		// The ranged storage comes from the wrapped multimap and this view becomes its parent. The
		// null lower bound leaves the range open below, so RangedMapView checks only toKey:
		// headMultimap(k) gets bounds (null, k).
		return new RangedMapView<>(this, ((SortedListMultimap<K, V, C>) map).headMultimap(toKey), null, toKey);
	}
	
	@Override
	public SortedListMultimap<K, V, C> subMultimap(K fromKey, K toKey) {
		// Both bounds are set, so RangedMapView checks keys against fromKey and toKey.
		return new RangedMapView<>(this, ((SortedListMultimap<K, V, C>) map).subMultimap(fromKey, toKey),
				fromKey, toKey);
	}
	
	@Override
	public SortedListMultimap<K, V, C> tailMultimap(K fromKey) {
		// The null upper bound leaves the range open above; tailMultimap(k) gets bounds (k, null).
		return new RangedMapView<>(this, ((SortedListMultimap<K, V, C>) map).tailMultimap(fromKey), fromKey, null);
	}
	
	@Override
	public Comparator<? super K> comparator() {
		// Requires the wrapped map to be a SortedMap, since the cast throws ClassCastException
		// otherwise. A null comparator makes RangedMapView.compare fall back to the keys' natural
		// ordering.
		return ((SortedMap<K, C>) map).comparator();
	}
	
	@Override
	public K firstKey() {
		// Follows SortedMap.firstKey, which throws NoSuchElementException when the map is empty;
		// lastKey behaves the same way.
		return ((SortedMap<K, C>) map).firstKey();
	}
	
	@Override
	public K lastKey() {
		return ((SortedMap<K, C>) map).lastKey();
	}
	
	@Override
	public SortedMap headMap(Object toKey) {
		// The raw SortedMap and SortedMultimapView entry points route through the typed multimap
		// methods with unchecked key casts, so each of them returns a RangedMapView.
		return headMultimap((K) toKey);
	}
	
	@Override
	public SortedMultimapView headView(Object toKey) {
		return headMultimap((K) toKey);
	}
	
	@Override
	public SortedMap subMap(Object fromKey, Object toKey) {
		return subMultimap((K) fromKey, (K) toKey);
	}
	
	@Override
	public SortedMultimapView subView(Object fromKey, Object toKey) {
		return subMultimap((K) fromKey, (K) toKey);
	}
	
	@Override
	public SortedMap tailMap(Object fromKey) {
		return tailMultimap((K) fromKey);
	}
	
	@Override
	public SortedMultimapView tailView(Object fromKey) {
		return tailMultimap((K) fromKey);
	}
	
	/**
	 * List-valued variant. The observers it creates report index-based changes, and its ranges are
	 * RangedListMapView instances, so those reports are forwarded back to this view.
	 */
	public abstract static class AbstractListSortedMapView<K, V, C extends List<V>>
			extends AbstractSortedMapView<K, V, C> implements ListMultimapObserver<K, V, C> {
		public AbstractListSortedMapView(SortedMap<K, C> map, Class<K> keyClass,
				AbstractCollectionFactory<V, C> collectionFactory) {
			super(map, keyClass, collectionFactory);
		}
		
		public AbstractListSortedMapView(SortedListMultimap<K, V, C> multimap,
				Class<C> collectionClass) {
			super(multimap, collectionClass);
		}
		
		protected AbstractListSortedMapView(SortedListMultimap<K, V, C> multimap,
				CollectionFilter<V, C> observerFactory) {
			super(multimap, observerFactory);
		}
		
		@Override
		protected CollectionListener<V> createObserver(K key, AbstractCollectionFactory<V, C> collectionFactory) {
			// A PairedListObserver, which combines this view with a listener from the collection
			// factory, is built only when no observer factory is set and a collection factory is
			// supplied. The map must then be a WeakMultimap for the cast to succeed. Every other
			// case gets a plain KeyListObserver.
			if (this.observerFactory == null && collectionFactory != null)
				return new PairedListObserver<>(this, key,
						collectionFactory.keyListener((WeakMultimap) map, key));
			else
				return new KeyListObserver<>(this, key);
		}
		
		@Override
		public SortedListMultimap<K, V, C> headMultimap(K toKey) {
			// This view passes itself as both sorted parent and list observer, which the
			// RangedListMapView constructor requires, so per-index notifications from the range
			// come back here.
			return new RangedMapView.RangedListMapView<>(this,
					((SortedListMultimap<K, V, C>) map).headMultimap(toKey), null, toKey);
		}
		
		@Override
		public SortedListMultimap<K, V, C> subMultimap(K fromKey, K toKey) {
			return new RangedMapView.RangedListMapView<>(this,
					((SortedListMultimap<K, V, C>) map).subMultimap(fromKey, toKey), fromKey, toKey);
		}
		
		@Override
		public SortedListMultimap<K, V, C> tailMultimap(K fromKey) {
			return new RangedMapView.RangedListMapView<>(this,
					((SortedListMultimap<K, V, C>) map).tailMultimap(fromKey), fromKey, null);
		}
		
		/**
		 * The list hooks stay abstract, so a concrete subclass supplies both the per-index add,
		 * set and replace notifications and the Object state values returned by the addListState,
		 * setListState and removeListState methods.
		 */
		@Override
		public abstract void notifyListAdd(K key, int index, V value, Object state);
		
		@Override
		public abstract void notifyListSet(K key, int index, V value, Object state);
		
		@Override
		public abstract void notifyListReplace(K key, int index, V oldValue, V newValue, Object state);
		
		@Override
		public abstract Object addListState(K key, int index, V value);
		
		@Override
		public abstract Object setListState(K key, int index, V newValue);
		
		@Override
		public abstract Object removeListState(K key, int index, V oldValue);
		
		/**
		 * Redeclared here so the raw-typed range entry points of the list variant also return its
		 * list-aware ranged views.
		 */
		@Override
		public SortedMap headMap(Object toKey) {
			return headMultimap((K) toKey);
		}
		
		@Override
		public SortedMultimapView headView(Object toKey) {
			return headMultimap((K) toKey);
		}
		
		@Override
		public SortedMap subMap(Object fromKey, Object toKey) {
			return subMultimap((K) fromKey, (K) toKey);
		}
		
		@Override
		public SortedMultimapView subView(Object fromKey, Object toKey) {
			return subMultimap((K) fromKey, (K) toKey);
		}
		
		@Override
		public SortedMap tailMap(Object fromKey) {
			return tailMultimap((K) fromKey);
		}
		
		@Override
		public SortedMultimapView tailView(Object fromKey) {
			return tailMultimap((K) fromKey);
		}
	}
}
