package com.velmetia.obf.layout;

import com.velmetia.labels.CostFunction;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.graph.EdgeList2;

/**
 * A labeler: places the given node and edge labels of a graph.
 */
public interface Flags {

	/**
	 * The switch that the layout loops of this package read to stop early; it is off.
	 */
	boolean flag = false;

	void setPlaceEdgeLabels(boolean placeEdgeLabels);

	void setPlaceNodeLabels(boolean placeNodeLabels);

	/**
	 * The cost that decides between candidates of an edge label that overlap equally little.
	 */
	void setCostFunction(CostFunction costFunction);

	/**
	 * Places the node labels (EdgeInfo) and the edge labels (Bond) of the lists; the other labels
	 * of the graph stay where they are.
	 */
	void label(GraphLayoutBase graph, EdgeList2 nodeLabels, EdgeList2 edgeLabels);
}
