package com.velmetia.features.search;

/**
 * Tells the search dialog how to show and match its items.
 *
 * @param <T> the item type
 */
public interface Searchable<T> {

	/**
	 * @return the text shown for item in the list and matched against the filter
	 */
	String getDisplayText(T item);

	/**
	 * @return the text shown below the list for the selected item, also matched when the
	 *         description search is on
	 */
	String getDescription(T item);
}
