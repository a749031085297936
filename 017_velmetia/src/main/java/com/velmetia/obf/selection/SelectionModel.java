package com.velmetia.obf.selection;

/**
 * The node layouter's model of the elements it places in the incremental mode: an element handed
 * to it is one of the selected parts and is marked to be placed.
 */
public class SelectionModel {

	/**
	 * Whether the layouter is to place the element: true for any node or edge of the graph.
	 */
	public boolean isSelected(Object element) {
		return element != null;
	}
}
