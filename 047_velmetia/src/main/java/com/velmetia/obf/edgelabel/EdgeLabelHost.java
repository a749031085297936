package com.velmetia.obf.edgelabel;

import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Node;

/**
 * The layout graph that an edge label placement or a compaction works on.
 */
public interface EdgeLabelHost {

	/**
	 * True if the node belongs to the part of the graph being laid out.
	 */
	boolean accepts(Node node);

	/**
	 * The layout data of the graph (the layout graph itself for a graph that carries its geometry).
	 */
	Object getLayoutData();

	void setLabelCount(Edge edge, int count);

	EdgeInfo getEdgeInfo(Edge edge);

	/**
	 * True if the edge was added by the layout (not one of the drawn edges).
	 */
	boolean isDummy(Edge edge);

	/**
	 * The direction the edge runs in the drawing: ">", "<", "^" (up) or "_" (down).
	 */
	String getDirection(Edge edge);

	/**
	 * Told after the node of a label was moved.
	 */
	void labelMoved(Node labelNode);
}
