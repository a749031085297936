package com.velmetia.bidimap;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

/**
 * A {@link WeakCollectionMultimap} that associates keys to collections,
 * backed by a {@link LinkedHashMap}.
 *
 * @param <K> - the key type mapping to collections.
 * @param <V> - the collection's element type
 * @param <C> - the collection (e.g. Set, List) of values V.
 */
public class CollectionMultimap<K,V,C extends Collection<V>> 
					extends WeakCollectionMultimap<K,V,C> {

	public CollectionMultimap(Class<K> keyType,
			CollectionFactory<V,C> factory) {
		// The key map is a LinkedHashMap.
		super(new LinkedHashMap(), keyType, factory);
	}
	
	public CollectionMultimap(Class<K> keyType, Class<? extends C> collectionType) {
		super(new LinkedHashMap(), keyType, collectionType);
	}
	

	
	/**
	 * Uses whatever factory is registered for Set when the multimap is constructed.
	 */
	public static class HashSetMultimap<K,V> extends CollectionMultimap<K,V,Set<V>> {
		public HashSetMultimap(Class<K> keyType) {

			super(keyType, FactoryRegistry.getInstance().getFactory(Set.class));
		}
	}


	public static class SortedSetMultimap<K,V> extends CollectionMultimap<K,V,SortedSet<V>> {
		public SortedSetMultimap(Class<K> keyType) {
			super(keyType, FactoryRegistry.getInstance().getFactory(SortedSet.class));
		}
		public SortedSetMultimap(Class<K> keyType, final Comparator<? super V> cmp) {
			super(keyType, createSortedFactory(cmp));
		}
	}

	/**
	 * Prefers the registered SortedSet factory with cmp applied. If that factory is not an
	 * ArgsCollectionFactory (ClassCastException) or refuses arguments
	 * (UnsupportedOperationException), a new SortedSetFactory for cmp is built instead.
	 */
	final static  CollectionFactory createSortedFactory(final Comparator cmp) {
		try {
			return ((ArgsCollectionFactory)
					FactoryRegistry.getInstance().getFactory(SortedSet.class)).withArgs(cmp);
		} catch (ClassCastException e) {
			return new SortedSetFactory(cmp);
		} catch (UnsupportedOperationException e) {
			return new SortedSetFactory(cmp);
		}
	}
	

	public static class ListMultimap<K,V> extends CollectionMultimap<K,V,List<V>> {
		public ListMultimap(Class<K> keyType) {
			super(keyType, FactoryRegistry.getInstance().getFactory(List.class));
		}
	}
}
