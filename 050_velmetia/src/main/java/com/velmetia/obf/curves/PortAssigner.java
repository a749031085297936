package com.velmetia.obf.curves;

import com.velmetia.labels.Direction;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.layout.Element;

/**
 * Gives the layout's edges their port constraints; the layout's data for the edges stands behind
 * it.
 */
interface PortAssigner {

	/**
	 * Adds an edge from one node to the other that stands for a part of the given edge: its start
	 * takes the edge's source constraint if keepStart, its end the edge's target constraint if
	 * keepEnd.
	 */
	Edge connect(Node from, Node to, Edge edge, boolean keepStart, boolean keepEnd);

	/**
	 * The same with the ends mirrored: the new edge's start takes the edge's target constraint if
	 * keepStart, its end the edge's source constraint if keepEnd.
	 */
	Edge connectMirrored(Node from, Node to, Edge edge, boolean keepStart, boolean keepEnd);

	/**
	 * Sets the constraint of the edge's source end (or target end) and returns the edge's data as
	 * it is now.
	 */
	Element setPortFlag(Edge edge, boolean source, Direction flag);
}
