/*
 * Concrete sorted multimap backed by a new TreeMap, sorted by natural key order unless a
 * comparator is given. The nested subclasses fix the kind of value collection by taking a factory
 * from FactoryRegistry. sortedSetFactory builds a value factory with its own comparator for
 * sorted-set values.
 */
package com.velmetia.multimap;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;

public class TreeMultimap<K, V, C extends Collection<V>> extends SortedMultimapView2<K, V, C> {

    public TreeMultimap(Class<K> keyType, CollectionFactory<V, C> valueFactory) {
        super(new TreeMap<K, C>(), keyType, valueFactory);
    }

    public TreeMultimap(Class<K> keyType, Class<? extends C> valueType) {
        super(new TreeMap<K, C>(), keyType, valueType);
    }

    public TreeMultimap(Class<K> keyType, CollectionFactory<V, C> valueFactory, Comparator<? super K> comparator) {
        super(new TreeMap<K, C>(comparator), keyType, valueFactory);
    }

    public TreeMultimap(Class<K> keyType, Class<? extends C> valueType, Comparator<? super K> comparator) {
        super(new TreeMap<K, C>(comparator), keyType, valueType);
    }

    public static class SetTreeMultimap<K, V> extends TreeMultimap<K, V, Set<V>> {
        public SetTreeMultimap(Class<K> keyType) {
            super(keyType, FactoryRegistry.getInstance().getFactory(Set.class));
        }

        public SetTreeMultimap(Class<K> keyType, Comparator<? super K> comparator) {
            super(keyType, FactoryRegistry.getInstance().getFactory(Set.class), comparator);
        }
    }

    public static class SortedSetTreeMultimap<K, V> extends TreeMultimap<K, V, SortedSet<V>> {
        public SortedSetTreeMultimap(Class<K> keyType) {
            // This constructor uses the registered SortedSet factory as it is; the one with
            // comparators goes through sortedSetFactory.
            super(keyType, FactoryRegistry.getInstance().getFactory(SortedSet.class));
        }

        public SortedSetTreeMultimap(Class<K> keyType, Comparator<? super K> comparator, Comparator<? super V> valueComparator) {
            super(keyType, sortedSetFactory(valueComparator), comparator);
        }
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    static final CollectionFactory sortedSetFactory(Comparator valueComparator) {
        try {
            ConfigurableFactory factory = (ConfigurableFactory) FactoryRegistry.getInstance().getFactory(SortedSet.class);
            return factory.withArgs(valueComparator);
        } catch (ClassCastException e) {
        } catch (UnsupportedOperationException e) {
        }
        // the registered factory cannot be configured with a comparator
        return new SortedSetFactory<>(valueComparator);
    }

    public static class ListTreeMultimap<K, V> extends TreeMultimap<K, V, List<V>> {
        public ListTreeMultimap(Class<K> keyType) {
            super(keyType, FactoryRegistry.getInstance().getFactory(List.class));
        }

        public ListTreeMultimap(Class<K> keyType, Comparator<? super K> comparator) {
            super(keyType, FactoryRegistry.getInstance().getFactory(List.class), comparator);
        }
    }

}
