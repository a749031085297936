package com.velmetia.obf.layout;

/**
 * A port an edge may use at a node: the point at the given offset from the node center, which the
 * edge leaves or enters through the given side (1 north, 2 south, 4 east, 8 west).
 */
public class PortConstraints {

	/** Data: for each edge, an int order; routers route the edges of lower order first. */
	public static final Object BUS_KEY = "PortConstraints.BUS_KEY";

	public static final int NORTH = 1;
	public static final int SOUTH = 2;
	public static final int EAST = 4;
	public static final int WEST = 8;

	private final double dx;
	private final double dy;
	private final int side;

	protected PortConstraints(double dx, double dy, int side) {
		this.dx = dx;
		this.dy = dy;
		this.side = side;
	}

	public static PortConstraints create(double dx, double dy, int side) {
		return new PortConstraints(dx, dy, side);
	}

	/**
	 * A port at the node center on the given side.
	 */
	public static PortConstraints of(int side) {
		return new PortConstraints(0.0, 0.0, side);
	}

	public double getDx() {
		return dx;
	}

	public double getDy() {
		return dy;
	}

	public int getSide() {
		return side;
	}
}
