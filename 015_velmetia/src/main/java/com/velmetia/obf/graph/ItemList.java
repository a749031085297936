package com.velmetia.obf.graph;

import java.util.Collection;
import java.util.Iterator;

/**
 * The doubly linked list of {@link ObjectList} under the name its callers use.
 */
public class ItemList extends PointList {

	public ItemList() {
	}

	public ItemList(Cursor c) {
		super(c);
	}

	public ItemList(Collection c) {
		super(c);
	}

	public ItemList(Object[] a) {
		super(a);
	}

	public ItemList(Iterator it) {
		super(it);
	}

	/**
	 * The element a cell of this list holds.
	 */
	public Object getElement(ListCell cell) {
		return cell.getData();
	}
}
