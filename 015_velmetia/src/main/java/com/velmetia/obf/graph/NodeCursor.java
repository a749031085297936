package com.velmetia.obf.graph;

/**
 * A cursor over nodes.
 */
public interface NodeCursor extends Cursor {

	Node current();

	default Node node() {
		return current();
	}

	default Node currentNode() {
		return node();
	}

	/**
	 * Moves to the next node, or to the first one when the cursor ran past the end.
	 */
	default void cyclicNext() {
		next();
		if (!ok()) {
			toFirst();
		}
	}

	default void cyclicPrev() {
		prev();
		if (!ok()) {
			toLast();
		}
	}
}
