package com.velmetia.binding.api;

import java.util.Set;

/**
 * Relation held as a set; each target is its own link.
 *
 * @param <Source> Owner of the relation
 * @param <Target> Values held in the set
 */
public interface SetValueMapping<Source, Target> extends OrderedRelation<Source, Target, Target>, Set<Target> {
}
