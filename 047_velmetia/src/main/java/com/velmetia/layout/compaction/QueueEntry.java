/*
 * Heap entry that pairs a node with its index; pathLength and heapPosition start at 0.
 */
package com.velmetia.layout.compaction;

import com.velmetia.obf.graph.Node;

class QueueEntry {
	int pathLength;
	Node node;
	int nodeIndex;
	int heapPosition;
   
	QueueEntry(Node node, int nodeIndex) {
		this.node = node;
		this.nodeIndex = nodeIndex;
	}
}
