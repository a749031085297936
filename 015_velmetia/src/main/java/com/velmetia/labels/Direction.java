package com.velmetia.labels;

import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.Edge;

/**
 * Where an edge may end at a node: on any side, or on one side (north, south, east, west), weakly
 * or strongly. A strong constraint also fixes the port to the edge's current end point.
 */
public final class Direction {
	public static final byte ANY = 0;
	public static final byte NORTH = 1;
	public static final byte SOUTH = 2;
	public static final byte EAST = 4;
	public static final byte WEST = 8;

	private final byte side;
	private final boolean strong;

	private Direction(byte side, boolean strong) {
		this.side = side;
		this.strong = strong;
	}

	public static Direction of(byte side) {
		return of(side, false);
	}

	public static Direction of(byte side, boolean strong) {
		return new Direction(side, strong);
	}

	public byte getSide() {
		return side;
	}

	public boolean isStrong() {
		return strong;
	}

	public boolean isAny() {
		return side == ANY;
	}

	/**
	 * True for a strong constraint: the end stays where it is.
	 */
	public boolean isFree() {
		return strong;
	}

	/**
	 * True if the constraint names no side.
	 */
	public boolean isFixed() {
		return side == ANY;
	}

	public boolean isUp() {
		return side == NORTH;
	}

	public boolean isDown() {
		return side == SOUTH;
	}

	public boolean isRight() {
		return side == EAST;
	}

	public boolean isNorth() {
		return side == NORTH;
	}

	public boolean isSouth() {
		return side == SOUTH;
	}

	public boolean isEast() {
		return side == EAST;
	}

	public boolean isWest() {
		return side == WEST;
	}

	public boolean isLeft() {
		return side == WEST;
	}

	/** The side, as {@link #getSide()}. */
	public byte getKind() {
		return side;
	}

	/**
	 * The constraint registered for the source end of the edge, null if there is none.
	 */
	public static Direction forSource(GraphLayoutBase graph, Edge e) {
		return lookup(graph.getDataProvider(LayoutKeys.SOURCE_PORT_KEY), e);
	}

	/**
	 * The constraint registered for the target end of the edge, null if there is none.
	 */
	public static Direction forTarget(GraphLayoutBase graph, Edge e) {
		return lookup(graph.getDataProvider(LayoutKeys.TARGET_PORT_KEY), e);
	}

	private static Direction lookup(DataMap2 data, Edge e) {
		return data == null ? null : (Direction) data.get(e);
	}

	public boolean equals(Object o) {
		return o instanceof Direction && ((Direction) o).side == side && ((Direction) o).strong == strong;
	}

	public int hashCode() {
		return side * 2 + (strong ? 1 : 0);
	}

	public String toString() {
		return "Direction[side=" + side + (strong ? ", strong" : "") + "]";
	}
}
