package com.velmetia.layout2;

import com.velmetia.labels.Direction;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Node;

/**
 * Handed to the phases of the layered layout so that they can report the nodes and edges they
 * create or change.
 */
public interface Callback extends ChainNodeFactory {

	/** Creates an edge between the nodes (one the layout needs, e.g. between markers). */
	Edge createEdge(Node source, Node target);

	/** Gives the source (or target) end of the edge the port direction. */
	void setDirection(Edge edge, boolean source, Direction direction);

	/** Creates the node that takes the group's end of the edge on the given layer of the group. */
	Node createConnector(Node groupNode, LayoutGroup group, AbstractEdge layer, Edge edge);
}
