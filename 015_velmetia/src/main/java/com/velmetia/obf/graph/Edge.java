package com.velmetia.obf.graph;

/**
 * A directed edge of a {@link Graph}. It sits in the out list of its source and in the in list
 * of its target; both lists keep an order that callers set on purpose.
 */
public class Edge {

	Graph graph;
	int index;
	ListCell cell;
	Node source;
	Node target;
	Edge nextOut;
	Edge prevOut;
	Edge nextIn;
	Edge prevIn;

	protected Edge(Graph graph, Node source, Node target) {
		this.graph = graph;
		this.source = source;
		this.target = target;
	}

	public Node source() {
		return source;
	}

	public Node target() {
		return target;
	}

	public Node getSource() {
		return source;
	}

	public Node getTarget() {
		return target;
	}

	public Node getTargetNode() {
		return target;
	}

	public Node getSourceNode() {
		return source;
	}

	public int index() {
		return index;
	}

	public int getIndex() {
		return index;
	}

	/**
	 * The graph that holds the edge, or null while the edge is removed from it.
	 */
	public Graph getGraph() {
		return cell == null ? null : graph;
	}

	public Graph graph() {
		return getGraph();
	}

	public Edge nextOutEdge() {
		return nextOut;
	}

	public Edge prevOutEdge() {
		return prevOut;
	}

	public Edge nextInEdge() {
		return nextIn;
	}

	public Edge prevInEdge() {
		return prevIn;
	}

	public Edge getNextOutEdge() {
		return nextOut;
	}

	public Edge nextOut() {
		return nextOut;
	}

	public Edge nextIn() {
		return nextIn;
	}

	/**
	 * Returns the end of this edge that is not v (the source if v is neither end).
	 */
	public Node opposite(Node v) {
		return v == source ? target : source;
	}

	public Node otherEnd(Node v) {
		return opposite(v);
	}

	public Node other(Node v) {
		return opposite(v);
	}

	public boolean isSelfLoop() {
		return source == target;
	}

	/**
	 * The next out edge of the source; walks a node's out edges like nextOutEdge.
	 */
	public Edge nextEdge() {
		return nextOut;
	}

	public Edge next() {
		return nextOut;
	}

	public Edge getNext() {
		return nextOut;
	}

	// ---- the names of the edge order code: top is the source side, bottom the target side

	public Node getTop() {
		return source;
	}

	public Node getBottom() {
		return target;
	}

	public Edge getNextTop() {
		return nextOut;
	}

	public Edge getNextBottom() {
		return nextIn;
	}

	/**
	 * The first out edge of the source.
	 */
	public Edge getHeadTop() {
		return source.firstOut;
	}

	/**
	 * The first in edge of the target.
	 */
	public Edge getHeadBottom() {
		return target.firstIn;
	}

	public String toString() {
		return "[" + source + " -> " + target + "]";
	}
}
