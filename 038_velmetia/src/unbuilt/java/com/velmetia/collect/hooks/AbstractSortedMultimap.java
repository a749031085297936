/*
 * Sorted multimap base that reads comparator, firstKey and lastKey from a delegate cast to
 * SortedMap, and builds its key and entry sets as sorted wrappers over the inherited ones. Each
 * range method asks the delegate for the matching range and wraps it in a RangedMultimap that
 * keeps this map as parent, with null marking an open bound. The SortedMap and SortedViewMap range
 * methods take untyped keys, cast them to K and route to the same three view methods. A nested
 * list variant does the same with list-aware ranged views and indexed hooks.
 */
package com.velmetia.collect.hooks;

import com.velmetia.bidimap.CollectionBinder;
import com.velmetia.bidimap.ForwardingSortedMap;
import com.velmetia.bidimap.SortedMultimap;
import com.velmetia.bidimap.SortedViewMap;
import com.velmetia.bidimap.WeakCollectionMultimap;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;

@SuppressWarnings("unchecked")
public abstract class AbstractSortedMultimap<K,V,C extends Collection<V>> extends AbstractMultimap<K, V, C> implements SortedMultimap<K, V, C> {

	public AbstractSortedMultimap(SortedMultimap<K, V, C> map, Class<? extends Collection> collectionType) {
		// The raw Class cast removes the generic check on collectionType before it is handed to
		// the superclass.
		super(map, (Class)collectionType);
	}

	public AbstractSortedMultimap(SortedMap<K, C> map, Class<K> keyType, CollectionBinder<V, C> collectionsBinder) {
		super(map, keyType, collectionsBinder);
	}

	protected AbstractSortedMultimap(SortedMultimap<K, V, C> delegate, CollectionFilter<V, C> filter) {
		super(delegate, filter);
	}

	@Override
	public SortedSet<K> sortedKeySet() {
		// Wraps the inherited key set, not the delegate's, in a SortedSet that also holds this
		// map.
		return new ForwardingSortedMap.SortedKeySet(this, super.keySet());
	}

	@Override
	public SortedSet<Map.Entry<K, C>> sortedEntrySet() {
		return new ForwardingSortedMap.SortedEntrySet(this, super.entrySet());
	}

	@Override
	public SortedMultimap<K, V, C> headView(K toKey) {
		// The delegate supplies the actual key range, and the bounds are kept as well so the view
		// can check keys against them itself.
		return new RangedMultimap(this,((SortedMultimap)delegate).headView(toKey), null, toKey);
	}

	@Override
	public SortedMultimap<K, V, C> subView(K fromKey, K toKey) {
		return new RangedMultimap(this, ((SortedMultimap)delegate).subView(fromKey, toKey), fromKey, toKey);
	}

	@Override
	public SortedMultimap<K, V, C> tailView(K fromKey) {
		return new RangedMultimap(this, ((SortedMultimap)delegate).tailView(fromKey), fromKey, null);
	}

	@Override
	public Comparator<? super K> comparator() {
		// Null means natural ordering; the ranged views fall back to Comparable when they get null
		// from here.
		return ((SortedMap)delegate).comparator();
	}

	@Override
	public K firstKey() {
		return (K)((SortedMap)delegate).firstKey();
	}

	@Override
	public K lastKey() {
		return (K)((SortedMap)delegate).lastKey();
	}

	/**
	 * keySet and entrySet return the sorted wrappers, so callers using the plain Map interface
	 * still get SortedSet instances.
	 */
	@Override
	public Set entrySet() {
		return sortedEntrySet();
	}

	@Override
	public SortedMap tailMap(Object fromKey) {
		// The cast to K is unchecked and erased, so a key of the wrong type is not caught here but
		// only where the delegate or comparator uses it.
		return tailView((K)fromKey);
	}

	@Override
	public SortedViewMap tailFrom(Object fromKey) {
		return tailView((K)fromKey);
	}

	@Override
	public Set keySet() {
		return sortedKeySet();
	}

	@Override
	public SortedMap subMap(Object fromKey, Object toKey) {
		return subView((K)fromKey, (K)toKey);
	}

	@Override
	public SortedViewMap subRange(Object fromKey, Object toKey) {
		return subView((K)fromKey, (K)toKey);
	}

	@Override
	public SortedMap headMap(Object toKey) {
		return headView((K)toKey);
	}

	@Override
	public SortedViewMap headTo(Object toKey) {
		return headView((K)toKey);
	}

	/**
	 * List-valued variant that is its own list listener and leaves the six indexed before and
	 * after hooks abstract. It overrides the three range views so they return RangedListMultimap
	 * views, which forward those indexed hooks back to this map.
	 */
	public static abstract class AbstractSortedListMultimap<K, V, C extends List<V>> extends AbstractSortedMultimap<K, V, C> implements AbstractListMultimap.MultimapListener<K, V, C>{

		public AbstractSortedListMultimap(SortedMap<K, C> map, Class<K> keyType, CollectionBinder<V, C> collectionsBinder) {
			super(map, keyType, collectionsBinder);
		}

		public AbstractSortedListMultimap(SortedMultimap<K, V, C> map, Class<C> collectionType) {
			super(map, collectionType);
		}
		
		protected AbstractSortedListMultimap(SortedMultimap<K, V, C> delegate, CollectionFilter<V, C> filter){
			super(delegate, filter);
		}

		@Override
		protected CollectionListener<V> createValueView(final K key, CollectionBinder<V, C> binder) {
			// When a collection type is set or no binder is given, the key gets an empty keyed
			// view. Otherwise the binder builds a listener for that key from the delegate cast to
			// WeakCollectionMultimap, and that listener is wrapped in a keyed value view.
			if(collectionType != null || binder == null){
				return new AbstractMultimap.KeyedView.EmptyKeyedView<>(this, key);
			}
			
			return new AbstractMultimap.KeyedView.KeyedValueView<>(this, key, binder.newListener(((WeakCollectionMultimap)delegate), key));
		}

		@Override
		public SortedMultimap<K, V, C> headView(K toKey) {
			// RangedListMultimap's constructor requires a parent that is both a sorted multimap
			// and a list listener, and this class is both.
			return new RangedMultimap.RangedListMultimap(this,((SortedMultimap)delegate).headView(toKey), null, toKey);
		}

		@Override
		public SortedMultimap<K, V, C> subView(K fromKey, K toKey) {
			return new RangedMultimap.RangedListMultimap(this, ((SortedMultimap)delegate).subView(fromKey, toKey), fromKey, toKey);
		}

		@Override
		public SortedMultimap<K, V, C> tailView(K fromKey) {
			return new RangedMultimap.RangedListMultimap(this, ((SortedMultimap)delegate).tailView(fromKey), fromKey, null);
		}

		@Override
		public abstract void afterAdd(K key, int index, V element, Object state);

		@Override
		public abstract void afterRemove(K key, int index, V element, Object state);

		@Override
		public abstract void afterSet(K key, int index, V oldElement, V newElement, Object state);

		@Override
		public abstract Object beforeAdd(K key, int index, V element);

		@Override
		public abstract Object beforeRemove(K key, int index, V element);

		@Override
		public abstract Object beforeSet(K key, int index, V element);

		@Override
		public SortedMap tailMap(Object fromKey) {
			// Routes to this class's tailView, so the map returned is list-aware; the other five
			// range methods below do the same with their own views.
			return tailView((K)fromKey);
		}

		@Override
		public SortedViewMap tailFrom(Object fromKey) {
			return tailView((K)fromKey);
		}

		@Override
		public SortedMap subMap(Object fromKey, Object toKey) {
			return subView((K)fromKey, (K)toKey);
		}

		@Override
		public SortedViewMap subRange(Object fromKey, Object toKey) {
			return subView((K)fromKey, (K)toKey);
		}

		@Override
		public SortedMap headMap(Object toKey) {
			return headView((K)toKey);
		}

		@Override
		public SortedViewMap headTo(Object toKey) {
			return headView((K)toKey);
		}
	}
}
