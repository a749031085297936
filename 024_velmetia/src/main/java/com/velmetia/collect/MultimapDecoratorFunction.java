package com.velmetia.collect;

import com.velmetia.multimap.Multimap;
import java.util.Collection;
import java.util.List;

/**
 * Hooks of a multimap. The map hooks see each key's whole collection as its value; the methods
 * here see single values. Each prepare method's result is passed to the matching after method.
 */
public interface MultimapDecoratorFunction<K, V, C extends Collection<? extends V>> extends MapHooks<K, C> {

    Object prepareInsert(Multimap<? extends K, ? extends V, ? extends C> multimap, K key, V value);

    void afterInsert(Multimap<? extends K, ? extends V, ? extends C> multimap, K key, V value, boolean inserted, Object hookState);

    Object prepareDelete(Multimap<? extends K, ? extends V, ? extends C> multimap, Object key, Object value);

    void afterDelete(Multimap<? extends K, ? extends V, ? extends C> multimap, Object key, Object value, boolean deleted, Object hookState);

    /**
     * For list-valued multimaps these hooks also carry the position within a key's list.
     */
    public static interface ListMutationHooks<K, V, C extends List<? extends V>> extends MultimapDecoratorFunction<K, V, C> {

        Object prepareInsertAt(Multimap<? extends K, ? extends V, ? extends C> multimap, K key, int index, V value);

        void afterInsertAt(Multimap<? extends K, ? extends V, ? extends C> multimap, K key, int index, V value, Object hookState);

        Object prepareDeleteAt(Multimap<? extends K, ? extends V, ? extends C> multimap, K key, int index, V value);

        void afterDeleteAt(Multimap<? extends K, ? extends V, ? extends C> multimap, K key, int index, V value, Object hookState);

        Object prepareSetAt(Multimap<? extends K, ? extends V, ? extends C> multimap, K key, int index, V value);

        void afterSetAt(Multimap<? extends K, ? extends V, ? extends C> multimap, K key, int index, V oldValue, V newValue, Object hookState);
    }
}
