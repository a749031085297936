package com.velmetia.layout2;

import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeList;

/**
 * One layer of a layered layout: its nodes in their order.
 */
public interface Layer {

	void addNode(Node node);

	NodeList getNodes();

	/**
	 * Replaces the nodes of the layer by the list, in its order.
	 */
	void setNodes(NodeList nodes);

	default NodeList getNodeList() {
		return getNodes();
	}

	/**
	 * The sequence (swimlane) key of the nodes, or null.
	 */
	SortKey getSortKey();
}
