package com.velmetia.binding.api;

import com.velmetia.multimap.IndexedEntry;

import java.util.List;
import java.util.ListIterator;

/**
 * Handle a list of bound values
 *
 * @param <Source> Object reference
 * @param <Target> Values held in the list
 */
public interface ChainList<Source, Target> extends OrderedRelation<Source, IndexedEntry<Target>, Target>, List<Target> {

    ChainList<Source, Target> slice(int from, int to);

    Target getFirst();

    Target getLast();

    Target move(int from, int to);

    /**
     * Iterates the IndexedEntry links rather than the plain values that iterator() yields.
     */
    ListIterator<IndexedEntry<Target>> entryIterator();

}
