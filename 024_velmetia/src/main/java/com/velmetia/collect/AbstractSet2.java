package com.velmetia.collect;

import java.util.Set;

/**
 * Collection wrapper over a Set, so it is a Set itself; equals and hashCode stay those of the
 * decorated set.
 */
public abstract class AbstractSet2<E> extends AbstractCollectionWrapper<E> implements Set<E> {
	public AbstractSet2(Set<E> set) {
		super(set);
	}
}
