package com.velmetia.queue;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.Node;

import org.junit.jupiter.api.Test;

class DoubleIndexedPriorityQueueTest {

	/**
	 * A node added to the graph after the queue was made, and not inserted, is not in the queue,
	 * and clearing the queue passes over it.
	 */
	@Test
	void aNodeAddedToTheGraphLaterIsNotInTheQueue() {
		Graph g = new Graph();
		Node a = g.createNode();
		DoubleIndexedPriorityQueue queue = new DoubleIndexedPriorityQueue(g);
		queue.insert(a, 1.0);
		Node b = g.createNode();

		assertFalse(queue.contains(b));
		queue.clear();
		assertTrue(queue.isEmpty());
	}
}
