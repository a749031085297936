/*
 * Hands out evenly spaced positions along a track from two running cursors: one starts at
 * startOffset+leadGap and advances by pitch, the other starts at baseX+blockWidth and advances by
 * laneSpacing. The extent getters compute where the last of those positions falls for the number
 * of edges held in a lazily created PathList. Every setter calls recalculate, which rewinds both
 * cursors, so positions already handed out begin again from the start after any setter.
 */
package com.velmetia.obf.curves;

import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.PathList;

abstract class AbstractTrackLayout implements Track {
	protected double laneSpacing;
	protected double blockWidth;
	protected double startOffset;
	protected double pitch;
	protected double leadGap;
	protected double tailGap;
	protected double baseX;
	protected double baseY;
	/**
	 * Cursors advanced by nextPosition and nextLaneOffset; only recalculate resets them.
	 */
	private double nextOffset;
	private double nextLane;
	private PathList edgeList;

	/**
	 * tailGap and baseY are not set here and keep Java's default of 0.
	 */
	public AbstractTrackLayout() {
		this.laneSpacing =  10;
		this.blockWidth = 20;
		this.startOffset =0;
		this.pitch = 10;
		this.leadGap = 0;
		this.baseX = 0;
		recalculate();
	}

	/**
	 * With n edges this is the last value nextPosition yields after recalculate,
	 * startOffset+leadGap+(n-1)*pitch; for example startOffset 0, leadGap 0, pitch 10 and 3 edges
	 * give 20. With no edges it returns startOffset without leadGap.
	 */
	public double getStartExtent() {
		int count = edgeCount();
		if (count < 1) {
			return this.startOffset;
		}
		return this.startOffset + this.leadGap + ((count - 1)
				* this.pitch);
	}

	/**
	 * Lane counterpart of getStartExtent: baseX 0, blockWidth 20, laneSpacing 10 and 3 edges give
	 * 40, the third value nextLaneOffset yields; with no edges it returns baseX without
	 * blockWidth.
	 */
	public double getEndExtent() {
		int count = edgeCount();
		if (count < 1) {
			return this.baseX;
		}
		return (this.baseX + this.blockWidth) + ((count - 1)
				* this.laneSpacing);
	}

	/**
	 * Adds tailGap only when there is at least one edge.
	 */
	public double getStartExtentWithTail() {
		int count = edgeCount();
		if (count < 1) {
			return this.startOffset;
		}
		return (this.startOffset + this.leadGap + ((count - 1)
				* this.pitch))
				+ this.tailGap;
	}

	public double getEndExtentWithTail() {
		int count = edgeCount();
		if (count < 1) {
			return this.baseX;
		}
		// Adds laneSpacing per extra edge, like getEndExtent, plus baseY.
		return ((this.baseX + this.blockWidth) + ((count - 1)
				* this.laneSpacing)) + this.baseY;
	}

	public void recalculate() {
		this.nextOffset = this.startOffset + this.leadGap;
		this.nextLane = this.baseX + this.blockWidth;
	}

	/**
	 * Returns the current slot, then moves the cursor one pitch on, so consecutive calls give 0,
	 * 10, 20 with the defaults.
	 */
	public double nextPosition() {
		double position = this.nextOffset;
		this.nextOffset += this.pitch;
		return position;
	}

	public double nextLaneOffset() {
		double lane = this.nextLane;
		this.nextLane += this.laneSpacing;
		return lane;
	}

	public void setLeadGap(double value) {
		this.leadGap = value;
		recalculate();
	}

	public void setBlockWidth(double value) {
		this.blockWidth = value;
		recalculate();
	}

	public void setStartOffset(double value) {
		this.startOffset = value;
		recalculate();
	}

	/**
	 * pitch and tailGap always receive the same value here.
	 */
	public void setPitchAndTail(double value) {
		this.tailGap = value;
		this.pitch = value;
		recalculate();
	}

	public void setTailGap(double value) {
		this.tailGap = value;
		recalculate();
	}

	public void setBaseX(double value) {
		this.baseX = value;
		recalculate();
	}

	/**
	 * Also overwrites baseY, which getEndExtentWithTail adds, with the same value.
	 */
	public void setLaneSpacing(double value) {
		this.baseY = value;
		this.laneSpacing = value;
		recalculate();
	}

	public void setBaseY(double value) {
		this.baseY = value;
		recalculate();
	}

	public void addEdge(Edge edge) {
		getEdgeList().addLast(edge);
	}

	@Override
	public int edgeCount() {
		// Reports 0 without creating the list, so counting never allocates it.
		return this.edgeList != null ? this.edgeList.size() : 0;
	}

	/**
	 * Created on first use; addEdge and removeEdge both go through here.
	 */
	public PathList getEdgeList() {
		if (this.edgeList == null) {
			this.edgeList = new PathList();
		}
		return this.edgeList;
	}

	/**
	 * mapX and mapY each receive both inputs, so the axis mapping is decided there, not here.
	 */
	public Point createPoint(double first, double second) {
		return new Point(mapX(first, second), mapY(first, second));
	}

	public void removeEdge(Edge edge) {
		getEdgeList().remove(edge);
	}
}
