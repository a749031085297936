package com.velmetia.obf.layout;

import java.util.ArrayList;
import java.util.List;

/**
 * The ports allowed at a node, each with the number of edge ends it takes at most.
 */
public class PortConstraintList {

	/** Data: for each node, its PortConstraintList (no entry: any side, at its middle). */
	public static final Object PORT_KEY = "PortConstraintList.PORT_KEY";

	private final List ports = new ArrayList();
	private final List capacities = new ArrayList();

	public void add(PortConstraints port, int capacity) {
		ports.add(port);
		capacities.add(Integer.valueOf(capacity));
	}

	public int size() {
		return ports.size();
	}

	public PortConstraints get(int i) {
		return (PortConstraints) ports.get(i);
	}

	public int getCapacity(int i) {
		return ((Integer) capacities.get(i)).intValue();
	}
}
