package com.velmetia.obf.stage;

import com.velmetia.obf.geometry.LineSegment;
import com.velmetia.obf.graph.Edge;

/**
 * Told by a layouter when it splits, merges or replaces edges, so data kept per edge follows.
 */
public interface LayoutListener {

	void edgeSplit(Edge edge, Edge[] parts);

	void edgesMerged(Edge[] parts, Edge edge);

	void beforeEdgeReplaced(Edge edge, LineSegment[] from, LineSegment[] to);

	void afterEdgeReplaced(Edge edge, LineSegment[] from, LineSegment[] to);
}
