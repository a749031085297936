package com.velmetia.obf.references;

import com.velmetia.linking.ElementType;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups the found link ends of one type.
 */
public class ReferenceTypeNode {

	private final ElementType kind;

	final List<ReferencePathNode> pathNodes = new ArrayList<ReferencePathNode>();

	public ReferenceTypeNode(ElementType kind) {
		this.kind = kind;
	}

	public void addPathNode(ReferencePathNode pathNode) {
		pathNodes.add(pathNode);
	}

	public List<ReferencePathNode> getPathNodes() {
		return pathNodes;
	}

	@Override
	public String toString() {
		return String.valueOf(kind);
	}
}
