package com.velmetia.obf.solver;

import com.velmetia.labeling.PlacedLabel;
import com.velmetia.obf.graph.DoubleMap;
import com.velmetia.obf.graph.EdgeMap;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeMap;

/**
 * Base of the solvers that choose label candidates from a conflict graph. Its nodes are the
 * candidates (their PlacedLabel under nodeValues, the index of the label they belong to under
 * nodeIndex); its edges join candidates that overlap, weighed by edgeCosts.
 */
public abstract class AbstractSolver {

	protected ConflictGraph graph;

	protected NodeMap nodeValues;

	protected NodeMap nodeIndex;

	protected EdgeMap edgeCosts;

	private byte mode;

	private double edgeFactor;

	/**
	 * Hands the solver the conflict graph and its data before it solves.
	 */
	public void init(ConflictGraph graph, NodeMap nodeValues, NodeMap nodeIndex, EdgeMap edgeCosts,
			byte mode, double edgeFactor)
	{
		this.graph = graph;
		this.nodeValues = nodeValues;
		this.nodeIndex = nodeIndex;
		this.edgeCosts = edgeCosts;
		this.mode = mode;
		this.edgeFactor = edgeFactor;
	}

	/**
	 * The solving mode; 4 chooses the candidates in one sorted pass.
	 */
	protected byte mode()
	{
		return mode;
	}

	/**
	 * The factor an overlap cost is scaled by when it lowers a neighbour's distance.
	 */
	protected double edgeFactor()
	{
		return edgeFactor;
	}

	/**
	 * The weight of a candidate: the farther it lies from its label's preferred place, the lower.
	 */
	protected double weightOf(PlacedLabel label)
	{
		return -(Math.abs(label.getOffsetX()) + Math.abs(label.getOffsetY()));
	}

	/**
	 * A new map holding each candidate's weight.
	 */
	protected DoubleMap initialDistances()
	{
		DoubleMap distances = graph.newDoubleMap();
		for (NodeCursor cursor = graph.nodeCursor(); cursor.hasNext(); cursor.next())
		{
			distances.setDouble(cursor.node(), weightOf((PlacedLabel) nodeValues.get(cursor.node())));
		}
		return distances;
	}
}
