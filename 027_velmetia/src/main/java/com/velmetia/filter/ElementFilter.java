package com.velmetia.filter;

/**
 * Generic predicate over elements; each implementation defines what counts as a match.
 */
public interface ElementFilter<T> {

	/**
	 * Checks whether the given element matches the filter criteria or not.
	 * 
	 * @param element
	 *            element under test
	 * @return true if it matches, false otherwise
	 */

	public boolean matches(T element);

}
