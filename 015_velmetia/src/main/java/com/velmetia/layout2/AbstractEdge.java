package com.velmetia.layout2;

import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeList;

/**
 * One layer of a layered layout (the layered layout's files call it by this name): its kind, its
 * place among the layers and its nodes in their order.
 */
public interface AbstractEdge {

	/**
	 * The kind the layer was inserted with (0 for a plain layer).
	 */
	byte getType();

	/**
	 * The place of the layer among the layers, top to bottom.
	 */
	int getIndex();

	void addNode(Node node);

	void removeNode(Node node);

	NodeList getNodes();

	/**
	 * Replaces the nodes of the layer by the list, in its order.
	 */
	void setNodes(NodeList nodes);

	default NodeList getNodeList() {
		return getNodes();
	}
}
