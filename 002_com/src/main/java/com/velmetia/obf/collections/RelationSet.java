package com.velmetia.obf.collections;

import java.util.Set;

/**
 * The elements of a to-many relation end of an O; it changes only through the opposite property
 * of its elements.
 */
public interface RelationSet<O, E> extends Set<E> {

	O getOwner();
}
