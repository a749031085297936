package com.velmetia.obf.util;

import com.velmetia.obf.graph.Node;

/**
 * A last-in first-out stack of nodes.
 */
public class NodeStack extends ObjectStack {

	public NodeStack(int capacity) {
		super(capacity);
	}

	public void push(Node node) {
		append(node);
	}
}
