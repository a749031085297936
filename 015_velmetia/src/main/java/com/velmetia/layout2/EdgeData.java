package com.velmetia.layout2;

/**
 * What the layered layout's phases read of an edge's data.
 */
public interface EdgeData {

	/** The kind of the edge (0 a plain edge). */
	byte getType();

	/** True if the edge runs against the layering. */
	default boolean isReversed() {
		return false;
	}
}
