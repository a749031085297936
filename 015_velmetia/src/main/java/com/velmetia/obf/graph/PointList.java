package com.velmetia.obf.graph;

import java.util.Collection;
import java.util.Iterator;

/**
 * The doubly linked list of {@link ObjectList} under the name its callers use.
 */
public class PointList extends EdgeList2 {

	public static boolean tracking;

	public PointList() {
	}

	public PointList(Cursor c) {
		super(c);
	}

	public PointList(Collection c) {
		super(c);
	}

	public PointList(Object[] a) {
		super(a);
	}

	public PointList(Iterator it) {
		super(it);
	}
}
