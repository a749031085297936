package com.velmetia.obf.tree;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The nodes of a link tree (category, path, link end); named apart from the tree viewer interface
 * TreeNode of this package.
 */
public class LinkTreeNode {

	private LinkTreeNode parent;
	private Set<LinkTreeNode> children = new LinkedHashSet<LinkTreeNode>();

	public void addChild(LinkTreeNode child) {
		if (child != null) {
			if (children.add(child)) {
				// newly added
				child.setParent(this);
			}
		}
	}
	
	public LinkTreeNode getParent() {
		return parent;
	}
	
	public Set<LinkTreeNode> getChildren() {
		// return an unmodifiable structure to prevent content manipulations!
		return Collections.unmodifiableSet(children);
	}
	
	/**
	 * Ends the mutual recursion with addChild: when addChild calls back, parent already equals
	 * newParent. Passing null detaches the node from its old parent.
	 */
	public void setParent(LinkTreeNode newParent) {
		if (parent != newParent) {
			if (parent != null) {
				// detach from the previous parent
				parent.children.remove(this);
			}
			
			parent = newParent;
			
			if (parent != null) {
				parent.addChild(this);
			}
		}
	}
	
	/**
	 * A childless node counts itself, so a lone node yields 1, never 0.
	 */
	public int getLeafCount() {
		int leafCount = 0;
		
		if (children.isEmpty()) {
			++leafCount;
		}
		else {
			for (LinkTreeNode child : children) {
				leafCount += child.getLeafCount();
			}
		}
		
		return leafCount;
	}
}
