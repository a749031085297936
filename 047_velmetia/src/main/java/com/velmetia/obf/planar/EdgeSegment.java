package com.velmetia.obf.planar;

import com.velmetia.obf.graph.EdgeCursor;

/**
 * A face's border: its edges in walking order.
 */
public interface EdgeSegment {

	EdgeCursor edges();
}
