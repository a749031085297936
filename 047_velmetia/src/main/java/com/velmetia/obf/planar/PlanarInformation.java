package com.velmetia.obf.planar;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A planar embedding of a graph in which every edge has a reverse edge: the cyclic order of each
 * node's out edges and the faces traced from it. Walking a face, an edge is followed by the
 * successor of its reverse edge in the cyclic order of the out edges at its target.
 */
public class PlanarInformation implements SourceGraphView {
	private final Graph graph;
	private final Map reverse = new HashMap();
	protected final Set inserted = new HashSet();
	private final List faces = new ArrayList();
	private final Map faceOfEdge = new HashMap();
	private EdgeSegment outerFace;

	public PlanarInformation(Graph graph) {
		this.graph = graph;
	}

	public Graph getGraph() {
		return graph;
	}

	public Edge getReverse(Edge e) {
		return (Edge) reverse.get(e);
	}

	public void setReverse(Edge e1, Edge e2) {
		reverse.put(e1, e2);
		reverse.put(e2, e1);
	}

	public boolean isInsertedEdge(Edge e) {
		return inserted.contains(e);
	}

	public FaceMap createFaceMap() {
		return new FaceMap();
	}

	/**
	 * Traces the faces. The cyclic order at a node is the order of its out edges; on a layout
	 * graph they are first sorted (stably) by the angle at which their targets lie, so nodes in
	 * one place keep the order they were given.
	 */
	public void calcFaces() {
		faces.clear();
		faceOfEdge.clear();
		if (graph instanceof GraphLayoutBase) {
			final GraphLayoutBase layout = (GraphLayoutBase) graph;
			for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
				nc.node().sortOutEdges((a, b) -> Double.compare(angle(layout, (Edge) a), angle(layout, (Edge) b)));
			}
		}
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			Edge start = ec.edge();
			if (faceOfEdge.containsKey(start)) {
				continue;
			}
			Face face = new Face();
			Edge e = start;
			do {
				face.edges.add(e);
				faceOfEdge.put(e, face);
				Edge r = getReverse(e);
				e = r.nextOutEdge() != null ? r.nextOutEdge() : r.source().firstOutEdge();
			} while (e != start);
			faces.add(face);
		}
	}

	private static double angle(GraphLayoutBase layout, Edge e) {
		Node v = e.source();
		Node w = e.target();
		return Math.atan2(layout.getCenterY(w) - layout.getCenterY(v), layout.getCenterX(w) - layout.getCenterX(v));
	}

	public Face getFace(Edge e) {
		return (Face) faceOfEdge.get(e);
	}

	public FaceCursor faces() {
		return new FaceCursor(faces);
	}

	public EdgeSegment getOuterFace() {
		return outerFace;
	}

	public void setOuterFace(EdgeSegment face) {
		this.outerFace = face;
	}

	/**
	 * Drops the faces; the reverse edges and marks stay.
	 */
	public void dispose() {
		faces.clear();
		faceOfEdge.clear();
		outerFace = null;
	}
}
