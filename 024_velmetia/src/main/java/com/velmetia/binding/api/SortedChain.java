package com.velmetia.binding.api;

import java.util.SortedSet;

/**
 * Relation exposed as a sorted set
 *
 * @param <Source> Host Object type
 * @param <Target> Values held in the set
 */
public interface SortedChain<Source, Target> extends SetValueMapping<Source, Target>, SortedSet<Target> {

    /**
     * Each of these returns a SortedChain again, so a view can be narrowed further.
     */
    SortedChain<Source, Target> prefix(Target value);

    SortedChain<Source, Target> range(Target from, Target to);

    SortedChain<Source, Target> suffix(Target value);

}
