/*
 * Finds a tree root in a layout graph and answers parent, leaf and depth queries about its nodes.
 * The root is the first node in the graph's cursor order that has no incoming edges. It is
 * searched for once on construction, and again by getRoot while none has been found.
 */
package com.velmetia.layout;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;

public class RootFinder {
	GraphLayoutBase graph;
	Node root;

	public RootFinder(GraphLayoutBase graph) {
		this.graph= graph;
		findRoot();
	}

	public Node getParent(Node node) {
		final Edge edge= getParentEdge(node);
		return edge == null ? null : edge.getSource();
	}

	public Edge getParentEdge(Node node) {
		return node.getParentEdge();
	}

	public boolean isRoot(Node node) {
		return root == node;
	}

	public Node getRoot() {
		if(root== null) {
			findRoot();
		}
		return root;
	}

	/**
	 * Returns -1 while no root is known, without searching again. A root with no children has
	 * depth 1, because each level adds one to its deepest child.
	 */
	public int getTreeDepth() {
		if( root== null) {
			return -1;
		}
		return depthOf(root);
	}

	private int depthOf(Node node) {
		int maxDepth= 0;
		for( final NodeCursor nc= node.childCursor(); nc.valid(); nc.next()) {
			final Node child= nc.current();
			final int cd= depthOf(child);
			maxDepth= Math.max(maxDepth, cd);
		}
		return maxDepth + 1;
	}

	public boolean isLeaf(Node node) {
		return node.getOutDegree() == 0;
	}

	private void findRoot() {
		for( NodeCursor nc= graph.cursor(); nc.valid(); nc.next()) {
			if( nc.current().getInDegree() == 0) {
				root= nc.current();
				break;
			}
		}
	}
}
