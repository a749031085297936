package com.velmetia.multimap;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import com.velmetia.multimap.WeakMultimap.CollectionFactory;
import com.velmetia.multimap.WeakMultimap.ConfigurableFactory;

/**
 * A multimap backed by a LinkedHashMap whose value collections are created by a collection factory.
 * 
 * @see FactoryRegistry
 *
 * @param <K> type of the key
 * @param <V> type of the value
 * @param <C> type of the collection that yields to V
 */
public class CollectionMultimap<K, V, C extends Collection<V>> extends WeakMultimap<K, V, C> {
	public CollectionMultimap(Class<K> keyType, CollectionFactory<V, C> factory) {
		// The backing LinkedHashMap keeps keys in insertion order.
		super(new LinkedHashMap(), keyType, factory);
	}

	public CollectionMultimap(Class<K> keyType, Class<? extends C> collectionType) {
		super(new LinkedHashMap(), keyType, collectionType);
	}
	
	public static class SetMultimap<K,V> extends CollectionMultimap<K,V,Set<V>> {

		public SetMultimap(Class<K> keyType) {
			// Uses whichever factory is registered for Set when the multimap is constructed.
			super(keyType, FactoryRegistry.getInstance().<V, Set<V>>getFactory((Class<Set<V>>)(Class)Set.class));
		}
		
	}
	/**
	 * Basic implementation of a SortedSetMultimap. Values of a key are kept in a sorted set.
	 *
	 * @param <K>
	 * @param <V>
	 */
	public static class SortedSetMultimap<K,V> extends CollectionMultimap<K,V,SortedSet<V>> {

		public SortedSetMultimap(Class<K> keyType) {
			super(keyType, FactoryRegistry.getInstance().<V, SortedSet<V>>getFactory((Class<SortedSet<V>>)(Class)SortedSet.class));
		}
		
		public SortedSetMultimap(Class<K> keyType, Comparator<? super V> comparator) {
			super(keyType, sortedSetFactory(comparator));
		}

	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	final static CollectionFactory sortedSetFactory(Comparator comparator) {
		try {
			// Asks the registered SortedSet factory for a copy configured with the comparator. A
			// new SortedSetFactory is used instead when that factory is not configurable or
			// rejects arguments.
			return ((ConfigurableFactory)FactoryRegistry.getInstance().getFactory(SortedSet.class)).withArgs(comparator);
		} catch (ClassCastException e) {
			return new SortedSetFactory(comparator);
		} catch (UnsupportedOperationException e) {
			return new SortedSetFactory(comparator);
		}

	}
	
	public static class ListMultimap<K,  V> extends CollectionMultimap<K, V, List<V>> {

		public ListMultimap(Class<K> keyType) {
			super(keyType, FactoryRegistry.getInstance().<V, List<V>>getFactory((Class<List<V>>)(Class)List.class));
		}
		
	}
}
