/*
 * Predicate that decides, per item, whether the item passes a filter.
 */
package com.velmetia.obf.filter;

public interface Filter<T> {

	boolean accepts(T item);

}
