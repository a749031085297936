package com.velmetia.obf.graph;

import java.util.Collection;
import java.util.Iterator;

/**
 * The doubly linked list of {@link ObjectList} under the name its callers use.
 */
public class PathList extends PointList {

	public PathList() {
	}

	public PathList(Cursor c) {
		super(c);
	}

	public PathList(Collection c) {
		super(c);
	}

	public PathList(Object[] a) {
		super(a);
	}

	public PathList(Iterator it) {
		super(it);
	}
}
