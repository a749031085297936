package com.velmetia.binding.api;

import java.util.Collection;

/**
 * Relation whose targets can also be handled as a Java collection.
 *
 * @param <Source> Owner of the relation
 * @param <Link>   Form a target is attached by
 * @param <Target> Values held
 */
public interface OrderedRelation<Source, Link, Target> extends Relation<Source, Link, Target>, Collection<Target> {
}
