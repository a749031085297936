package com.velmetia.obf.graph;

/**
 * A position in a sequence of elements. The cursor is either on an element (ok) or past either
 * end. The other names stand for the same seven operations and are kept for their callers.
 */
public interface Cursor {

	boolean ok();

	void next();

	void prev();

	void toFirst();

	void toLast();

	Object current();

	int size();

	default boolean valid() {
		return ok();
	}

	default boolean isValid() {
		return ok();
	}

	default boolean hasNext() {
		return ok();
	}

	default boolean hasMore() {
		return ok();
	}

	default void advance() {
		next();
	}

	default void rewind() {
		toFirst();
	}

	default void reset() {
		toFirst();
	}
}
