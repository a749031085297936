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

	/** The key of the group the edge's source end is bundled with, or null. */
	default Object getSourceGroup() {
		return null;
	}

	/** The key of the group the edge's target end is bundled with, or null. */
	default Object getTargetGroup() {
		return null;
	}
}
