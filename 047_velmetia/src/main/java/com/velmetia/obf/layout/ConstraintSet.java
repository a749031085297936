package com.velmetia.obf.layout;

import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.PointList;

import java.util.Comparator;

/**
 * Constraints on the order of the nodes within their layers, as LayerOrderer asks them.
 */
public interface ConstraintSet {

	/**
	 * Prepares the constraints for an ordering of the graph.
	 */
	void prepare(Graph graph, LayoutContext context, boolean incremental);

	/**
	 * Fills each node's score offset and scale (by node index) so that sorting by score keeps the
	 * constraints.
	 */
	void computeScoreBounds(Graph graph, int[] offsets, int[] scaleFactors);

	/**
	 * A comparator of the nodes of a layer that keeps the constraints, for the given order.
	 */
	Comparator createComparator(Graph graph, PointList[] layers, int[] positions);

	/**
	 * Whether the constraints forbid swapping the two neighbouring nodes.
	 */
	boolean preventsSwap(Graph graph, Node first, Node second);

	/**
	 * Removes what prepare added.
	 */
	void cleanup(Graph graph, LayoutContext context, boolean incremental);
}
