package com.velmetia.obf.references;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups the found link ends of one type that point into the same path.
 */
public class ReferencePathNode {

	private final String path;

	final List<ReferenceLeafNode> leaves = new ArrayList<ReferenceLeafNode>();

	public ReferencePathNode(String path) {
		this.path = path;
	}

	public void addLeaf(ReferenceLeafNode leaf) {
		leaves.add(leaf);
	}

	public List<ReferenceLeafNode> getLeaves() {
		return leaves;
	}

	@Override
	public String toString() {
		return path;
	}
}
