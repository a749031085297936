package com.velmetia.obf.router;

/**
 * What the bus router knows of an edge: the key of its bus, whether its path is fixed, and the
 * ids of the ports at its ends (edges with the same id at a node share a port).
 */
class EdgeDescriptor {
	private final Object busKey;
	private boolean fixed;
	private Object sourcePortId;
	private Object targetPortId;

	EdgeDescriptor(Object busKey) {
		this.busKey = busKey;
	}

	Object getBusKey() {
		return busKey;
	}

	boolean isFixed() {
		return fixed;
	}

	Object getSourcePortId() {
		return sourcePortId;
	}

	Object getTargetPortId() {
		return targetPortId;
	}
}
