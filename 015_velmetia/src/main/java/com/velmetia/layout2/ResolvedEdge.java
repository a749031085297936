package com.velmetia.layout2;

/**
 * The node placement of the hierarchic layouter: the distances it keeps between nodes, between
 * a node and an edge, and between edges.
 */
public class ResolvedEdge implements Layering {
	private double nodeToNodeDistance = 30;
	private double nodeToEdgeDistance = 15;
	private double edgeToEdgeDistance = 15;

	public double getNodeToNodeDistance() {
		return nodeToNodeDistance;
	}

	public void setNodeToNodeDistance(double distance) {
		this.nodeToNodeDistance = distance;
	}

	public double getNodeToEdgeDistance() {
		return nodeToEdgeDistance;
	}

	public void setNodeToEdgeDistance(double distance) {
		this.nodeToEdgeDistance = distance;
	}

	public double getEdgeToEdgeDistance() {
		return edgeToEdgeDistance;
	}

	public void setEdgeToEdgeDistance(double distance) {
		this.edgeToEdgeDistance = distance;
	}
}
