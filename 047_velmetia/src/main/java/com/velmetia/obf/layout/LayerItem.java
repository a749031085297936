package com.velmetia.obf.layout;

import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.PointList;

/**
 * One layer of a layered drawing: its nodes in their order within the layer.
 */
public interface LayerItem {

	/**
	 * The kind of the layer.
	 */
	byte getType();

	/**
	 * The nodes of the layer, in order.
	 */
	PointList getPoints();

	/**
	 * Replaces the nodes of the layer.
	 */
	void setPoints(PointList points);

	/**
	 * Appends the node to the layer.
	 */
	void addNode(Node node);
}
