package com.velmetia.obf.layout;

import com.velmetia.obf.graph.PointList;

/**
 * Follows the ordering of the nodes within the layers (LayerOrderer) and may steer it: when it is
 * active, nodes of different groups keep their order and it may change the scores of a layer's
 * nodes before they are sorted.
 */
public interface OrderingListener {

	/**
	 * Whether the listener takes part in the ordering.
	 */
	boolean isActive();

	/**
	 * The layer the next sweep starts at.
	 */
	void setStartLayer(int layer);

	/**
	 * The nodes of each layer in their current order, and each node's position (by node index).
	 */
	void updatePositions(PointList[] layers, int[] positions, boolean initial);

	/**
	 * Fixed priorities of the nodes (by node index) and the highest priority in each layer.
	 */
	void assignPriorities(PointList[] layers, int[] priorities, int[] layerPriorities);

	/**
	 * Called before the nodes of a layer are sorted by their scores (by node index).
	 */
	void adjustScores(PointList layer, int layerIndex, float[] scores, int[] positions, boolean downwards);

	/**
	 * Called once the layers hold their final order.
	 */
	void finish(Layer layers);
}
