package com.velmetia.obf.treelayout;

import com.velmetia.obf.graph.Node;

/**
 * The placer of nodes without children: the subtree is the node's own shape.
 */
public class LeafLayouter extends TreeNodeAssigner {

	protected byte computeSide(Node node) {
		return 0;
	}

	protected TreeLayouter2.SubtreeShape createInfo(Node root, byte side) {
		return getExitInfo(root);
	}
}
