package com.velmetia.layout2;

/**
 * The routing settings of an edge of the hierarchic layouter (its edge descriptor): whether it
 * keeps to the partition grid and the distance it keeps from other edges.
 */
public class RouteInfo {
	private boolean partitionEnabled;
	private double minimumEdgeDistance = 15;

	public boolean isPartitionEnabled() {
		return partitionEnabled;
	}

	public void setPartitionEnabled(boolean partitionEnabled) {
		this.partitionEnabled = partitionEnabled;
	}

	public double getMinimumEdgeDistance() {
		return minimumEdgeDistance;
	}
}
