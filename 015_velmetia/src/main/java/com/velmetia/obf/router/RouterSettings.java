package com.velmetia.obf.router;

import com.velmetia.obf.geometry.Point;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings of the bus router's path router. The mode and edge key go on to the router the
 * settings are attached to; the node distance is the router's distance from the node sides.
 */
class RouterSettings {
	private final Map properties = new HashMap();
	private OrthogonalEdgeRouter router;
	private byte routing;
	private byte mode;
	private Object edgeKey;
	private boolean fixedNodes;
	private int nodeDistance;
	private int rigidity;
	private boolean rigidModification;
	private boolean aligned;
	private double bendPenalty;
	private boolean orthogonal;
	private Point gridOrigin = new Point(0, 0);
	private int minDistance;
	private int gridSpacing = 10;
	private int busSpacing = 10;

	void attach(OrthogonalEdgeRouter router) {
		this.router = router;
		router.setMode(mode);
		router.setEdgeKey(edgeKey);
	}

	void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	/**
	 * Routing 1 is grid routing: the edges keep to the lines of the grid.
	 */
	void setRouting(byte routing) {
		this.routing = routing;
	}

	boolean isGridRouting() {
		return routing == 1;
	}

	void setMode(byte mode) {
		this.mode = mode;
		if (router != null) {
			router.setMode(mode);
		}
	}

	void setEdgeKey(Object edgeKey) {
		this.edgeKey = edgeKey;
		if (router != null) {
			router.setEdgeKey(edgeKey);
		}
	}

	void setFixedNodes(boolean fixedNodes) {
		this.fixedNodes = fixedNodes;
	}

	void setNodeDistance(int nodeDistance) {
		this.nodeDistance = nodeDistance;
	}

	int getNodeDistance() {
		return nodeDistance;
	}

	void setRigidity(int rigidity) {
		this.rigidity = rigidity;
	}

	void setRigidModification(boolean rigidModification) {
		this.rigidModification = rigidModification;
	}

	void setAligned(boolean aligned) {
		this.aligned = aligned;
	}

	boolean isAligned() {
		return aligned;
	}

	void setBendPenalty(double bendPenalty) {
		this.bendPenalty = bendPenalty;
	}

	double getBendPenalty() {
		return bendPenalty;
	}

	void setOrthogonal(boolean orthogonal) {
		this.orthogonal = orthogonal;
	}

	/**
	 * The grid's origin.
	 */
	void setOffset(int x, int y) {
		gridOrigin = new Point(x, y);
	}

	Point getGridOrigin() {
		return gridOrigin;
	}

	void setMinDistance(int minDistance) {
		this.minDistance = minDistance;
	}

	int getGridSpacing() {
		return gridSpacing;
	}

	int getBusSpacing() {
		return busSpacing;
	}
}
