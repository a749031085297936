package com.velmetia.collect.hooks;

import java.util.Collection;

/**
 * Hooks around the changes of a collection. Each before method's return value is passed to the
 * matching after method as its state; the after methods run even when nothing changed, with
 * success false.
 */
public interface CollectionListener<E> {

	Object beforeAdd(Collection<? extends E> parent, E element);

	void afterAdd(Collection<? extends E> parent, E element, boolean success, Object state);

	Object beforeRemove(Collection<? extends E> parent, Object element);

	void afterRemove(Collection<? extends E> parent, Object element, boolean success, Object state);

	Object beforeClear(Collection<? extends E> parent);

	void afterClear(Collection<? extends E> parent, Object state);
}
