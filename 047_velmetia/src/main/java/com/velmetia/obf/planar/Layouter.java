package com.velmetia.obf.planar;

import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Graph;

/**
 * The planar information of a split graph, under the names its callers use.
 */
public class Layouter extends ExtendedPlanarInformation {

	public Layouter(Graph graph) {
		super(graph);
	}

	public EdgeSegment faceOf(Edge e) {
		return getFace(e);
	}

	public void cleanUp() {
		dispose();
	}
}
