package com.velmetia.obf.graph;

import java.util.Collection;
import java.util.Iterator;

/**
 * The doubly linked list of {@link ObjectList} under the name its callers use.
 */
public class EdgeList2 extends ObjectList {

	public static boolean breakFlag;
	public static boolean flag;
	public static boolean toggle;

	public EdgeList2() {
	}

	public EdgeList2(Cursor c) {
		super(c);
	}

	public EdgeList2(Collection c) {
		super(c);
	}

	public EdgeList2(Object[] a) {
		super(a);
	}

	public EdgeList2(Iterator it) {
		super(it);
	}
}
