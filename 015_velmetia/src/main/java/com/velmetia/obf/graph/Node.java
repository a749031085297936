package com.velmetia.obf.graph;

import java.util.Arrays;
import java.util.Comparator;

/**
 * A node of a {@link Graph}. Its index is its position among the graph's nodes, 0 to
 * nodeCount() - 1, so it can index arrays.
 */
public class Node {

	Graph graph;
	int index;
	ListCell cell;
	Edge firstOut;
	Edge lastOut;
	Edge firstIn;
	Edge lastIn;
	int outDegree;
	int inDegree;

	protected Node(Graph graph) {
		this.graph = graph;
	}

	public int index() {
		return index;
	}

	public int getIndex() {
		return index;
	}

	/**
	 * The graph that holds the node, or null while the node is removed from it.
	 */
	public Graph getGraph() {
		return cell == null ? null : graph;
	}

	public Graph graph() {
		return getGraph();
	}

	// ---- degrees

	public int outDegree() {
		return outDegree;
	}

	public int inDegree() {
		return inDegree;
	}

	public int degree() {
		return outDegree + inDegree;
	}

	public int getOutDegree() {
		return outDegree;
	}

	public int getInDegree() {
		return inDegree;
	}

	public int getChildCount() {
		return outDegree;
	}

	public int childCount() {
		return outDegree;
	}

	public int getInEdgeCount() {
		return inDegree;
	}

	public int getEdgeCount() {
		return degree();
	}

	// ---- first and last edges

	public Edge firstOutEdge() {
		return firstOut;
	}

	public Edge lastOutEdge() {
		return lastOut;
	}

	public Edge firstInEdge() {
		return firstIn;
	}

	public Edge lastInEdge() {
		return lastIn;
	}

	public Edge getFirstOutEdge() {
		return firstOut;
	}

	public Edge getFirstInEdge() {
		return firstIn;
	}

	public Edge firstOut() {
		return firstOut;
	}

	public Edge firstIn() {
		return firstIn;
	}

	public Edge outEdge() {
		return firstOut;
	}

	public Edge inEdge() {
		return firstIn;
	}

	public Edge getOutEdge() {
		return firstOut;
	}

	public Edge getInEdge() {
		return firstIn;
	}

	/**
	 * The edge from the parent of a tree node: its first in edge.
	 */
	public Edge getParentEdge() {
		return firstIn;
	}

	public Edge parentEdge() {
		return firstIn;
	}

	/**
	 * The first out edge; with Edge.nextEdge it walks the out edges.
	 */
	public Edge firstEdge() {
		return firstOut;
	}

	// ---- edge lookup

	/**
	 * Returns an edge from this node to w, or null.
	 */
	public Edge getEdgeTo(Node w) {
		for (Edge e = firstOut; e != null; e = e.nextOut) {
			if (e.target == w) {
				return e;
			}
		}
		return null;
	}

	public Edge edgeTo(Node w) {
		return getEdgeTo(w);
	}

	public Edge findEdgeTo(Node w) {
		return getEdgeTo(w);
	}

	/**
	 * Returns an edge from v to this node, or null.
	 */
	public Edge getEdgeFrom(Node v) {
		for (Edge e = firstIn; e != null; e = e.nextIn) {
			if (e.source == v) {
				return e;
			}
		}
		return null;
	}

	public Edge findEdgeFrom(Node v) {
		return getEdgeFrom(v);
	}

	public Edge findEdgeReversed(Node v) {
		return getEdgeFrom(v);
	}

	/**
	 * Returns an edge between this node and w in either direction, or null.
	 */
	public Edge getEdge(Node w) {
		Edge e = getEdgeTo(w);
		return e != null ? e : getEdgeFrom(w);
	}

	public Edge findEdge(Node w) {
		return getEdgeTo(w);
	}

	// ---- cursors

	public EdgeCursor outEdges() {
		return new AdjacencyCursor(this, AdjacencyCursor.OUT);
	}

	public EdgeCursor inEdges() {
		return new AdjacencyCursor(this, AdjacencyCursor.IN);
	}

	public EdgeCursor edges() {
		return new AdjacencyCursor(this, AdjacencyCursor.BOTH);
	}

	public Edge getOutgoing() {
		return firstOut;
	}

	public Edge getIncoming() {
		return firstIn;
	}

	public Edge getTopEdge() {
		return firstOut;
	}

	public Edge getBottomEdge() {
		return firstIn;
	}

	public EdgeCursor edgeCursor() {
		return edges();
	}

	public EdgeCursor incidentEdges() {
		return edges();
	}

	/**
	 * The targets of the out edges, in out edge order.
	 */
	public NodeCursor successors() {
		return new NeighborCursor(outEdges(), this);
	}

	/**
	 * The sources of the in edges, in in edge order.
	 */
	public NodeCursor predecessors() {
		return new NeighborCursor(inEdges(), this);
	}

	/**
	 * The other ends of all edges: first those of the out edges, then those of the in edges.
	 */
	public NodeCursor neighbors() {
		return new NeighborCursor(edges(), this);
	}

	public NodeCursor childNodes() {
		return successors();
	}

	public NodeCursor children() {
		return successors();
	}

	public NodeCursor childCursor() {
		return successors();
	}

	public NodeCursor parents() {
		return predecessors();
	}

	public NodeCursor nodeCursor() {
		return neighbors();
	}

	// ---- order of the adjacency lists

	/**
	 * Orders the out edges by the comparator (stable).
	 */
	public void sortOutEdges(Comparator c) {
		if (outDegree < 2) {
			return;
		}
		Edge[] a = new Edge[outDegree];
		int i = 0;
		for (Edge e = firstOut; e != null; e = e.nextOut) {
			a[i++] = e;
		}
		Arrays.sort(a, c);
		firstOut = a[0];
		lastOut = a[a.length - 1];
		for (i = 0; i < a.length; i++) {
			a[i].prevOut = i > 0 ? a[i - 1] : null;
			a[i].nextOut = i < a.length - 1 ? a[i + 1] : null;
		}
	}

	/**
	 * Orders the in edges by the comparator (stable).
	 */
	public void sortInEdges(Comparator c) {
		if (inDegree < 2) {
			return;
		}
		Edge[] a = new Edge[inDegree];
		int i = 0;
		for (Edge e = firstIn; e != null; e = e.nextIn) {
			a[i++] = e;
		}
		Arrays.sort(a, c);
		firstIn = a[0];
		lastIn = a[a.length - 1];
		for (i = 0; i < a.length; i++) {
			a[i].prevIn = i > 0 ? a[i - 1] : null;
			a[i].nextIn = i < a.length - 1 ? a[i + 1] : null;
		}
	}

	/**
	 * Orders the in edges by inComp and the out edges by outComp; a null comparator leaves that
	 * list as it is.
	 */
	public void sortEdges(Comparator inComp, Comparator outComp) {
		if (inComp != null) {
			sortInEdges(inComp);
		}
		if (outComp != null) {
			sortOutEdges(outComp);
		}
	}

	/**
	 * Orders the out edges and the in edges by the one comparator.
	 */
	public void sortEdges(Comparator c) {
		sortOutEdges(c);
		sortInEdges(c);
	}

	public String toString() {
		return "#" + index;
	}

	/**
	 * Walks the out list, the in list, or the out list followed by the in list of a node.
	 */
	static final class AdjacencyCursor implements EdgeCursor {
		static final int OUT = 0;
		static final int IN = 1;
		static final int BOTH = 2;

		private final Node node;
		private final int mode;
		private Edge edge;
		private boolean inPart;

		AdjacencyCursor(Node node, int mode) {
			this.node = node;
			this.mode = mode;
			toFirst();
		}

		public boolean ok() {
			return edge != null;
		}

		public void next() {
			if (edge == null) {
				return;
			}
			if (inPart) {
				edge = edge.nextIn;
			} else {
				edge = edge.nextOut;
				if (edge == null && mode == BOTH) {
					inPart = true;
					edge = node.firstIn;
				}
			}
		}

		public void prev() {
			if (edge == null) {
				return;
			}
			if (inPart) {
				edge = edge.prevIn;
				if (edge == null && mode == BOTH) {
					inPart = false;
					edge = node.lastOut;
				}
			} else {
				edge = edge.prevOut;
			}
		}

		public void toFirst() {
			if (mode == IN) {
				inPart = true;
				edge = node.firstIn;
			} else {
				inPart = false;
				edge = node.firstOut;
				if (edge == null && mode == BOTH) {
					inPart = true;
					edge = node.firstIn;
				}
			}
		}

		public void toLast() {
			if (mode == OUT) {
				inPart = false;
				edge = node.lastOut;
			} else {
				inPart = true;
				edge = node.lastIn;
				if (edge == null && mode == BOTH) {
					inPart = false;
					edge = node.lastOut;
				}
			}
		}

		public Edge current() {
			return edge;
		}

		public int size() {
			switch (mode) {
			case OUT:
				return node.outDegree;
			case IN:
				return node.inDegree;
			default:
				return node.outDegree + node.inDegree;
			}
		}
	}

	/**
	 * Walks the other ends of the edges of an edge cursor.
	 */
	static final class NeighborCursor implements NodeCursor {
		private final EdgeCursor edges;
		private final Node node;

		NeighborCursor(EdgeCursor edges, Node node) {
			this.edges = edges;
			this.node = node;
		}

		public boolean ok() {
			return edges.ok();
		}

		public void next() {
			edges.next();
		}

		public void prev() {
			edges.prev();
		}

		public void toFirst() {
			edges.toFirst();
		}

		public void toLast() {
			edges.toLast();
		}

		public Node current() {
			Edge e = edges.current();
			return e == null ? null : e.opposite(node);
		}

		public int size() {
			return edges.size();
		}
	}
}
