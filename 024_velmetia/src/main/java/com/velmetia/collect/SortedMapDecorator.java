/*
 * Adds sorted-map operations to a HookedMap whose wrapped map is a SortedMap; the constructor
 * takes a SortedMap, which keeps the casts of the inherited map field valid. Comparator and first
 * and last key come straight from that map. Range requests build a RangedSortedMapView over the
 * wrapped map's own range together with the bounds, and the SortedMap range methods go through
 * these view methods, so both paths give the same view type.
 */
package com.velmetia.collect;

import java.util.Comparator;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;

import com.velmetia.multimap.SortedMultimapView;
import com.velmetia.bidimap.ForwardingSortedMap;

public abstract class SortedMapDecorator<K, V> extends HookedMap<K, V> implements SortedMultimapView<K, V> {
    public SortedMapDecorator(SortedMap<K, V> map) {
        super(map);
    }

    @Override
    public Comparator<? super K> comparator() {
        return ((SortedMap<K, V>) map).comparator();
    }

    @Override
    public K firstKey() {
        return ((SortedMap<K, V>) map).firstKey();
    }

    @Override
    public K lastKey() {
        return ((SortedMap<K, V>) map).lastKey();
    }

    @Override
    public SortedMultimapView<K, V> headView(K toKey) {
        // headMap's toKey is exclusive, and null is passed for the lower bound because a head
        // range has none. tailView passes null for the upper bound in the same way.
        return new RangedSortedMapView<K,V>(this, ((SortedMap) map).headMap(toKey), null, toKey);
    }

    @Override
    public SortedMultimapView<K, V> subView(K fromKey, K toKey) {
        return new RangedSortedMapView<K,V>(this, ((SortedMap) map).subMap(fromKey,toKey),fromKey,toKey);
    }

    @Override
    public SortedMultimapView<K, V> tailView(K fromKey) {
        return new RangedSortedMapView<K,V>(this, ((SortedMap) map).tailMap(fromKey),fromKey,null);
    }
    
    @Override
    public SortedSet<java.util.Map.Entry<K, V>> entrySet() {
        // The entry and key sets inherited from HookedMap are wrapped so that they meet the
        // SortedSet return type and are tied to this map.
        return new ForwardingSortedMap.SortedEntrySet<>(this, super.entrySet());
    }

    @Override
    public SortedSet<K> keySet() {
        return new ForwardingSortedMap.SortedKeySet<>(this, super.keySet());
    }

    @Override
    public SortedMap<K, V> subMap(K fromKey, K toKey) {
        return subView(fromKey, toKey);
    }

    @Override
    public SortedMap<K, V> tailMap(K fromKey) {
        return tailView(fromKey);
    }

    @Override
    public SortedMap<K, V> headMap(K toKey) {
        return headView(toKey);
    }
}
