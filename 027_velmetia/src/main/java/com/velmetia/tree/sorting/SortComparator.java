package com.velmetia.tree.sorting;

import com.velmetia.obf.result.ResultNode;

import java.util.Comparator;

/**
 * Abstract class for comparator-implementations, in order to simply inserting new Sorting-comparators into a popup.
 *
 */
public abstract class SortComparator implements Comparator<ResultNode> {
	
	/**
	 * Set once by the subclass and never changed afterwards.
	 */
	private final String label; // label to be shown in popup-menu

	public SortComparator( String label ) {
		this.label = label;
	}
	
	/**
	 * @return the label for popup menu.
	 */
	public String getLabel() {
		return label;
	}
}
