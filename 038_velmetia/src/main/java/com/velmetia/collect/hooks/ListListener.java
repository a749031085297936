/*
 * Index-aware list listener: each before method returns a state object that the matching after
 * method gets as its last argument, and only afterSet receives both the old and the new element.
 */
package com.velmetia.collect.hooks;

import java.util.List;

public interface ListListener<E> extends CollectionListener<E> {

	Object beforeAdd(List<? extends E> parent, int index, E element);

	Object beforeRemove(List<? extends E> parent, int index, E element);

	Object beforeSet(List<? extends E> parent, int index, E element);

	void afterSet(List<? extends E> parent, int index, E oldElement, E newElement, Object beforeSet);

	void afterRemove(List<? extends E> parent, int index, E element, Object beforeRemove);

	void afterAdd(List<? extends E> parent, int index, E element, Object beforeAdd);

}
