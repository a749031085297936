/*
 * Orders result nodes ascending by their length; lengths 10 and 10 give 0, so the two nodes count
 * as equal.
 */
package com.velmetia.tree.sorting;

import com.velmetia.obf.result.ResultNode;

/**
 * Sort class to sort by length.
 *
 */
public class SortByLengthComparator extends SortComparator {

	public SortByLengthComparator() {
		super( "Sort by length" );
	}
	
	public int compareByLength( ResultNode o1, ResultNode o2 ) {
		return o1.getLength() - o2.getLength();
	}

	public int compare( ResultNode o1, ResultNode o2 ) {
		return compareByLength( o1, o2 );
	}
}
