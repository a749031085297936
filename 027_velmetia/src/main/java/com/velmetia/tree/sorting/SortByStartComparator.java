/*
 * Orders result nodes ascending by the position of their rule element; positions 7 and 12 give 7 -
 * 12 = -5, placing the first node earlier.
 */
package com.velmetia.tree.sorting;

import com.velmetia.obf.result.ResultNode;

/**
 * SortComparator that realises sorting by start position of ResultNodes.
 *
 */
public class SortByStartComparator extends SortComparator {

	public SortByStartComparator() {
		super( "Sort by start" );
	}
	
	public int compareByStart( ResultNode o1, ResultNode o2  ) {
		return o1.getRuleElement().getPosition() - o2.getRuleElement().getPosition();
	}
	
	public int compare( ResultNode o1, ResultNode o2 ) {
		return compareByStart( o1, o2 );
	}
}
