package com.velmetia.binding.api;

/**
 * Relation that holds a single target value
 *
 * @param <Source> Source Type
 * @param <Target> Bridged type
 */
public interface Bridge<Source, Target> extends Relation<Source, Target, Target> {

    /**
     * Link and target types are the same, so the wrapped value serves as its own link.
     */
    Target wrap(Target value) throws
            UnsupportedOperationException, IllegalArgumentException, ClassCastException, NullPointerException;

    Target get();

}
