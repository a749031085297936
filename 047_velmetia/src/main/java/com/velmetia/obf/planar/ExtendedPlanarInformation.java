package com.velmetia.obf.planar;

import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Graph;

/**
 * Planar information whose edges can be marked: an inserted edge is the reverse added for an
 * original edge.
 */
public class ExtendedPlanarInformation extends PlanarInformation {

	public ExtendedPlanarInformation(Graph graph) {
		super(graph);
	}

	public void markAsInsertedEdge(Edge e) {
		inserted.add(e);
	}

	public void markAsOriginalEdge(Edge e) {
		inserted.remove(e);
	}
}
