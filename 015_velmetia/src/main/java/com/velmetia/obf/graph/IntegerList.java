package com.velmetia.obf.graph;

import java.util.Collection;
import java.util.Iterator;

/**
 * The doubly linked list of {@link ObjectList} under the name its callers use.
 */
public class IntegerList extends PointList {

	public IntegerList() {
	}

	public IntegerList(Cursor c) {
		super(c);
	}

	public IntegerList(Collection c) {
		super(c);
	}

	public IntegerList(Object[] a) {
		super(a);
	}

	public IntegerList(Iterator it) {
		super(it);
	}
}
