package com.velmetia.obf.geometry;

import java.util.ArrayDeque;

/**
 * The nodes of an interval tree that a search has still to visit.
 */
final class NodeQueue {
	private final ArrayDeque nodes = new ArrayDeque();

	void push(IntervalNode node) {
		nodes.push(node);
	}

	IntervalNode pop() {
		return (IntervalNode) nodes.pop();
	}

	boolean isEmpty() {
		return nodes.isEmpty();
	}
}
