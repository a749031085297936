package com.velmetia.binding.api;

import com.velmetia.multimap.SortedBiMap;
import com.velmetia.multimap.SortedMultimapView;

import java.util.Map;
import java.util.SortedSet;

/**
 * Handle bound values mapped by sorted keys
 *
 * @param <Source> Host Object type
 * @param <Key>    Key of mapped values
 * @param <Target> Values mapped
 */
public interface SortedLookup<Source, Key, Target> extends Lookup<Source, Key, Target>, SortedMultimapView<Key, Target> {

    SortedLookup<Source, Key, Target> restrictHead(Key from);

    SortedLookup<Source, Key, Target> restrictRange(Key from, Key to);

    SortedLookup<Source, Key, Target> restrictTail(Key from);

    /**
     * keySet and entrySet are narrowed to SortedSet; values stays a plain collection unless the
     * lookup is a SortedIndex.
     */
    @Override
    SortedSet<Key> keySet();

    @Override
    SortedSet<Map.Entry<Key, Target>> entrySet();


    /**
     * Joins the index and sorted lookup contracts; the filter methods return SortedIndex, while
     * the inherited restrict methods return only SortedLookup.
     */
    public static interface SortedIndex<Source, Key, Target>
            extends Index<Source, Key, Target>, SortedLookup<Source, Key, Target>, SortedBiMap<Key, Target> {

        SortedIndex<Source, Key, Target> filterHead(Key from);

        SortedIndex<Source, Key, Target> filterRange(Key from, Key to);

        SortedIndex<Source, Key, Target> filterTail(Key to);

        @Override
        SortedSet<Target> values();

    }

}
