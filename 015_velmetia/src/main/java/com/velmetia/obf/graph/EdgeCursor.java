package com.velmetia.obf.graph;

/**
 * A cursor over edges.
 */
public interface EdgeCursor extends Cursor {

	Edge current();

	default Edge edge() {
		return current();
	}

	default Edge currentEdge() {
		return edge();
	}

	/**
	 * Moves to the next edge, or to the first one when the cursor ran past the end.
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
