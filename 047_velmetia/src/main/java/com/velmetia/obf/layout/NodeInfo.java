package com.velmetia.obf.layout;

import com.velmetia.layout2.SortKey;
import com.velmetia.obf.graph.ChainLink;
import com.velmetia.obf.graph.Edge;

/**
 * What the phases of a layered layout know about one node of the graph.
 */
public interface NodeInfo {

	/**
	 * The kind of the node: 1 for a dummy node that carries an edge across a layer.
	 */
	byte getType();

	/**
	 * The index of the node's layer.
	 */
	int getLayer();

	/**
	 * The position of the node within its layer, counted from 0.
	 */
	int getPosition();

	/**
	 * For a dummy node, the original edge whose chain it belongs to.
	 */
	Edge getAnchor();

	/**
	 * The lane (sort key) the node is placed in, or null.
	 */
	SortKey getSlot();

	/**
	 * The group the node belongs to, or null.
	 */
	Object getGroup();

	/**
	 * The number of the node's edges whose other end is in the same layer.
	 */
	int sameLayerEdgeCount();

	/**
	 * The first cell of the list of those edges, or null.
	 */
	ChainLink sameLayerEdges();

	/**
	 * The room kept around the node by the edges routed at it; null when the layout sets none.
	 */
	default com.velmetia.obf.curves.Padding getPadding() {
		return null;
	}

	/**
	 * The outline of the node's side (0 north, 1 east, 2 south, 3 west) in the given bounds: over
	 * the x range for north and south with the side's y, over the y range for east and west with
	 * the side's x.
	 */
	default com.velmetia.obf.envelope.Envelope envelopeAt(int side, com.velmetia.labels.NodeBox bounds) {
		double x = bounds.getX(), y = bounds.getY(), w = bounds.getWidth(), h = bounds.getHeight();
		switch (side) {
		case 0:
			return new com.velmetia.obf.envelope.Envelope(x, x + w, y);
		case 1:
			return new com.velmetia.obf.envelope.Envelope(y, y + h, x + w);
		case 2:
			return new com.velmetia.obf.envelope.Envelope(x, x + w, y + h);
		default:
			return new com.velmetia.obf.envelope.Envelope(y, y + h, x);
		}
	}

	/**
	 * How the ports on the node's sides keep their end gaps; null when the layout sets none.
	 */
	default com.velmetia.obf.curves.GapFunction getGapFunction() {
		return null;
	}

	/**
	 * The key of the original node the node stands for: the node the data is for.
	 */
	Object getKey();
}
