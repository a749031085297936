/*
 * Orders result nodes ascending by terminal count; counts 3 and 5 give 3 - 5 = -2, so the first
 * node sorts earlier.
 */
package com.velmetia.tree.sorting;

import com.velmetia.obf.result.ResultNode;

/**
 * Sort class to sort by count of terminal elements.
 *
 */
public class SortByCountComparator  extends SortComparator{

	
	public SortByCountComparator() {
		super( "Sort by count of TerminalElements" );
	}

	public int compareByCount( ResultNode o1, ResultNode o2 ) {
		return o1.getTerminalCount() - o2.getTerminalCount();
	}
	
	public int compare( ResultNode o1, ResultNode o2 ) {
		return compareByCount( o1, o2 );
	}
}
