package com.velmetia.obf.graph;

/**
 * The view of a {@link ListCell} that its callers name Cell.
 */
public interface Cell {

	ListCell next();

	Object getValue();
}
