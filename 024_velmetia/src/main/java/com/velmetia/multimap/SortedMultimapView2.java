/*
 * Multimap over a SortedMap from keys to value collections, built on WeakMultimap and adding
 * sorted access. The public constructors start a fresh TreeMap cache that uses the backing map's
 * comparator, along with a new ReferenceQueue. Range methods create child views through the
 * private constructor over the backing map's own head, sub or tail map. Children share the
 * parent's cache, key type and queue, and create value collections on the parent's behalf. Every
 * SortedMap and view range method goes through headMultimap, subMultimap and tailMultimap.
 */
package com.velmetia.multimap;

import com.velmetia.bidimap.ForwardingSortedMap;

import java.lang.ref.ReferenceQueue;
import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;

public class SortedMultimapView2<K, V, C extends Collection<V>> extends WeakMultimap<K, V, C> implements SortedListMultimap<K, V, C> {
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public SortedMultimapView2(SortedMap<K, C> map, Class<K> keyType, CollectionFactory<V, C> valueFactory) {
        // map.comparator() is null under natural ordering, and new TreeMap(null) also uses natural
        // order, so the cache always sorts the same way as the backing map.
        super(map, new TreeMap(map.comparator()), keyType, valueFactory, new ReferenceQueue());
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public SortedMultimapView2(SortedMap<K, C> map, Class<K> keyType, Class<? extends C> valueType) {
        // The value factory is looked up by value type in FactoryRegistry.
        super(map, new TreeMap(map.comparator()), keyType, (CollectionFactory) FactoryRegistry.getInstance().getFactory(valueType),
                new ReferenceQueue());
    }

    private SortedMultimapView2(final SortedMultimapView2<K, V, C> parent, SortedMap<K, C> map) {
        // The view shares the parent's cache and queue instead of making new ones, so a range view
        // and its parent keep one set of cached collections.
        super(map, parent.cache, parent.keyType, new CollectionFactory<V, C>() {
            private final CollectionFactory<V, C> delegate = parent.valueFactory;

            @Override
            public C create(@SuppressWarnings("rawtypes") WeakMultimap weakMap, Object key) {
                // The WeakMultimap passed in by the caller is ignored and the parent is handed on
                // instead, so the factory always sees the multimap that owns the full backing map.
                return delegate.create(parent, (K) key);
            }
        }, parent.queue);
    }

    @Override
    public SortedListMultimap<K, V, C> headMultimap(K toKey) {
        // The range comes from the backing SortedMap, so the view follows its rules: toKey is
        // exclusive and later changes within the range show through.
        return new SortedMultimapView2<K, V, C>(this, ((SortedMap<K, C>) map).headMap(toKey));
    }

    @Override
    public SortedListMultimap<K, V, C> subMultimap(K fromKey, K toKey) {
        return new SortedMultimapView2<K, V, C>(this, ((SortedMap<K, C>) map).subMap(fromKey, toKey));
    }

    @Override
    public SortedListMultimap<K, V, C> tailMultimap(K fromKey) {
        return new SortedMultimapView2<K, V, C>(this, ((SortedMap<K, C>) map).tailMap(fromKey));
    }

    @Override
    public Comparator<? super K> comparator() {
        // Returns null when the backing map uses natural ordering.
        return ((SortedMap<K, C>) map).comparator();
    }

    @Override
    public K firstKey() {
        return ((SortedMap<K, C>) map).firstKey();
    }

    @Override
    public K lastKey() {
        return ((SortedMap<K, C>) map).lastKey();
    }

    @Override
    public SortedSet<K> keySet() {
        return new ForwardingSortedMap.SortedKeySet<>(this, super.keySet());
    }

    @Override
    public SortedSet<java.util.Map.Entry<K, C>> entrySet() {
        return new ForwardingSortedMap.SortedEntrySet<>(this, super.entrySet());
    }

    /**
     * Both the SortedMap range methods and the decorator range methods return the same view type
     * as headMultimap, subMultimap and tailMultimap.
     */
    @Override
    public SortedMap<K, C> headMap(K toKey) {
        return headMultimap(toKey);
    }

    @Override
    public SortedMultimapView<K, C> headView(K toKey) {
        return headMultimap(toKey);
    }

    @Override
    public SortedMap<K, C> subMap(K fromKey, K toKey) {
        return subMultimap(fromKey, toKey);
    }

    @Override
    public SortedMultimapView<K, C> subView(K fromKey, K toKey) {
        return subMultimap(fromKey, toKey);
    }

    @Override
    public SortedMap<K, C> tailMap(K fromKey) {
        return tailMultimap(fromKey);
    }

    @Override
    public SortedMultimapView<K, C> tailView(K fromKey) {
        return tailMultimap(fromKey);
    }

}
