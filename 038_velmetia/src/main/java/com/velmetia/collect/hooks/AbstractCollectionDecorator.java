package com.velmetia.collect.hooks;

import java.util.Set;

/**
 * Hooked collection over a Set, so it is a Set itself; equality and hash code stay the delegate's.
 */
public abstract class AbstractCollectionDecorator<E> extends AbstractHookedCollection<E> implements Set<E> {

	public AbstractCollectionDecorator(Set<E> delegate) {
		super(delegate);
	}
}
