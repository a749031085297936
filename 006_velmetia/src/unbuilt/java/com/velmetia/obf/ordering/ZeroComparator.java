/*
 * An ordering that ranks every pair of connections equal and never accepts.
 */
package com.velmetia.obf.ordering;

import com.velmetia.obf.sorting.AbstractOrdering;
import com.velmetia.obf.edge.Connection;

public class ZeroComparator extends AbstractOrdering {

	@Override
	public int compare(Connection a, Connection b) {
		return 0;
	}

	@Override
	public boolean accepts() {
		return false;
	}
}
