package com.velmetia.obf.planar;

import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeList;

/**
 * A face of a planar embedding; see {@link PlanarInformation#calcFaces()}.
 */
public class Face implements EdgeSegment {
	final EdgeList edges = new EdgeList();

	public EdgeCursor edges() {
		return edges.edges();
	}
}
