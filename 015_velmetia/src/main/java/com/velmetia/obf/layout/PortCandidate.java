package com.velmetia.obf.layout;

/**
 * A port an edge end may take, with the cost of taking it; routers read it as a PortConstraints.
 * A candidate with an offset is fixed to its point, one without may lie anywhere on its side.
 */
public class PortCandidate extends PortConstraints {
	private final double cost;

	private PortCandidate(double dx, double dy, int direction, double cost) {
		super(dx, dy, direction);
		this.cost = cost;
	}

	public static PortCandidate create(double dx, double dy, int direction, double cost) {
		return new PortCandidate(dx, dy, direction, cost);
	}

	public boolean isFixed() {
		return getDx() != 0.0 || getDy() != 0.0;
	}

	public int getDirection() {
		return getSide();
	}

	public double getCost() {
		return cost;
	}
}
