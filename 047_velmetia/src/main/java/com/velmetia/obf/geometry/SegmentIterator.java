package com.velmetia.obf.geometry;

import com.velmetia.obf.graph.Cursor;

/**
 * A cursor over the segments of a path.
 */
public interface SegmentIterator extends Cursor {

	LineSegment currentSegment();

	default LineSegment segment() {
		return currentSegment();
	}
}
