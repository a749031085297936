/*
 * Single method that wraps a collection view together with a listener and returns a collection of
 * the same type C.
 */
package com.velmetia.collect.hooks;

import java.util.Collection;

public interface CollectionFilter<E, C extends Collection<E>> {
	public C filter(C subView, CollectionListener<? super E> listener);
}
