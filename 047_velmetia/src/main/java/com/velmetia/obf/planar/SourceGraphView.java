package com.velmetia.obf.planar;

import com.velmetia.obf.graph.Edge;

/**
 * What a splitter reads of the planar information of its source graph.
 */
public interface SourceGraphView {

	EdgeSegment getOuterFace();

	boolean isInsertedEdge(Edge e);

	Edge getReverse(Edge e);
}
