package com.velmetia.obf.references;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of a reference search: the found link ends grouped by their type, then by their
 * path.
 */
public class ReferenceTree {

	private final List<ReferenceTypeNode> typeNodes = new ArrayList<ReferenceTypeNode>();

	public void addTypeNode(ReferenceTypeNode typeNode) {
		typeNodes.add(typeNode);
	}

	public List<ReferenceTypeNode> getTypeNodes() {
		return typeNodes;
	}

	/**
	 * @return The number of found link ends.
	 */
	public int getLeafCount() {
		int count = 0;
		for (ReferenceTypeNode typeNode : typeNodes) {
			for (ReferencePathNode pathNode : typeNode.pathNodes) {
				count += pathNode.leaves.size();
			}
		}
		return count;
	}
}
