package com.velmetia.obf.graph;

import java.util.Collection;
import java.util.Iterator;

/**
 * The doubly linked list of {@link ObjectList} under the name its callers use.
 */
public class Chain extends PointList {

	public Chain() {
	}

	public Chain(Cursor c) {
		super(c);
	}

	public Chain(Collection c) {
		super(c);
	}

	public Chain(Object[] a) {
		super(a);
	}

	public Chain(Iterator it) {
		super(it);
	}
}
