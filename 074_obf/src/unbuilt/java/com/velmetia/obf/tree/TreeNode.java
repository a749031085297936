package com.velmetia.obf.tree;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Implements a n:1 relation.
 */
public class TreeNode {

	/**
	 * All child nodes added using {@link #addChild(TreeNode)}.
	 */
	private Set<TreeNode> children = new LinkedHashSet<TreeNode>();

	/**
	 * Parent node, if existing.
	 */
	private TreeNode parent;

	/**
	 * Adds a new child to the list of children. This automatically sets the
	 * parent to this node.
	 * 
	 * @param child The child node to add. If this is null, nothing will happen.
	 * @see #setParent(TreeNode)
	 */
	public void addChild(final TreeNode child) {
		if (child != null) {
			// The add result ends the mutual recursion with setParent: on the callback the child
			// is already present, so setParent is not called again.
			boolean added = children.add(child);
			if (added) {
				child.setParent(this);
			}
		}
	}

	/**
	 * The parent previously set using {@link #setParent(TreeNode)}.
	 * 
	 * @return The parent node or null, if none has previously been assigned.
	 */
	public TreeNode getParent() {
		return parent;
	}

	/**
	 * Retrieves all children of this node.
	 * 
	 * @return All children or an empty set. Will never return null.
	 * @see #addChild(TreeNode)
	 */
	public Set<TreeNode> getChildren() {
		// Read-only view: later additions show through, but callers cannot modify it.
		return Collections.unmodifiableSet(children);
	}

	/**
	 * Sets the parent node. This will also take care of the other link, i.e. setting the
	 * current node as a child of the parent and removing it from the previous parent.
	 * If you pass the current parent, nothing will happen.
	 * 
	 * @param parent2 node to set as the parent node.
	 * @see #addChild(TreeNode)
	 */
	public void setParent(final TreeNode parent2) {
		if (parent != parent2) {
			if (parent != null) {
				parent.children.remove(this);
			}
			// Assigned before addChild so its callback into setParent finds the same parent and
			// stops. Passing null detaches the node.
			parent = parent2;
			if (parent != null) {
				parent.addChild(this);
			}
		}
	}

	/**
	 * Counts all leaves of this {@link TreeNode}. A leaf in this sense is any node without any
	 * children.
	 * 
	 * @return The number of leaf nodes of the current subtree. A node without children
	 * counts itself and returns 1.
	 */
	public int countLeaves() {
		// Example: a node with children A (a leaf) and B (three leaf children) counts 1 + 3 = 4.
		int count = children.isEmpty() ? 1 : 0;
		if (!children.isEmpty()) {
			for (TreeNode node : children) {
				count += node.countLeaves();
			}
		}
		return count;
	}
}
