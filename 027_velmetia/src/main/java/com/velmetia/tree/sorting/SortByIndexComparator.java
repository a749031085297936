/*
 * Orders result nodes ascending by the index of their rule element; indexes 4 and 2 give 2, so the
 * second node sorts first.
 */
package com.velmetia.tree.sorting;

import com.velmetia.obf.result.ResultNode;

public class SortByIndexComparator extends SortComparator {

	public SortByIndexComparator() {
		super( "Sort by index" );
	}
	
	public int compareByIndex( ResultNode o1, ResultNode o2 ) {
		return o1.getRuleElement().getIndex() - o2.getRuleElement().getIndex();
	}

	public int compare( ResultNode o1, ResultNode o2 ) {
		return compareByIndex( o1, o2 );
	}
}
