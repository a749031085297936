package com.velmetia.obf.layout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The port candidates of a node, each with the number of edge ends it takes; routers read it as
 * the node's PortConstraintList.
 */
public class PortCandidateSet extends PortConstraintList {

	/** Data: for each node, its PortCandidateSet (the router's port key). */
	public static final Object NODE_DP_KEY = PORT_KEY;

	/**
	 * A candidate and its capacity.
	 */
	public static class Entry {
		private final PortCandidate candidate;
		private final int capacity;

		Entry(PortCandidate candidate, int capacity) {
			this.candidate = candidate;
			this.capacity = capacity;
		}

		public PortCandidate getCandidate() {
			return candidate;
		}

		public int getCapacity() {
			return capacity;
		}
	}

	public Iterator entries() {
		List entries = new ArrayList();
		for (int i = 0; i < size(); i++) {
			entries.add(new Entry((PortCandidate) get(i), getCapacity(i)));
		}
		return entries.iterator();
	}
}
