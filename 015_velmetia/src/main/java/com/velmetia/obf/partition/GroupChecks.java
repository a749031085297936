package com.velmetia.obf.partition;

import com.velmetia.obf.graph.Graph;

/**
 * Checks on the precedence graph of the groups of a layered layout.
 */
public class GroupChecks {

	private GroupChecks() {
	}

	/**
	 * Throws if the groups cannot be ordered alike on every level: the precedence graph has a
	 * directed cycle.
	 */
	public static void check(Graph graph) {
		if (CycleChecks.hasCycle(graph)) {
			throw new IllegalStateException("grouping inconsistent");
		}
	}
}
