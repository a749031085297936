package com.velmetia.layout2;

import com.velmetia.obf.graph.ListCell;
import com.velmetia.obf.graph.Node;

/**
 * The layer data of a node in a layered layout (the layers themselves are {@link AbstractEdge}).
 */
public interface Layer {

	/**
	 * The sequence (swimlane) key of the node, or null.
	 */
	SortKey getSortKey();

	// What the layered layout's phases read of a node's data; a data that gives only the sequence
	// key is a plain node (type 0) of no group, in no known layer, without same-layer edges.

	/**
	 * The kind of the node: 0 a plain node, 12 and 13 a group's begin and end marker, 15 a link
	 * node that carries a group's edges.
	 */
	default byte getType() {
		return 0;
	}

	default byte type() {
		return getType();
	}

	/** The representative of the group the node belongs to or (a marker) delimits, or null. */
	default Node getGroupNode() {
		return null;
	}

	/** For a marker, the representative of the group it delimits. */
	default Node getMarkedNode() {
		return getGroupNode();
	}

	default Node node() {
		return getMarkedNode();
	}

	/** The index of the node's layer, -1 if none is known. */
	default int getLayerIndex() {
		return -1;
	}

	default int layerIndex() {
		return getLayerIndex();
	}

	/** The place of the node in its layer, -1 if none is known. */
	default int getPosition() {
		return -1;
	}

	/** The first cell of the node's edge list (a link node's edges), or null. */
	default ListCell firstEdgeCell() {
		return null;
	}

	default ListCell edges() {
		return firstEdgeCell();
	}

	default int edgeCount() {
		int count = 0;
		for (ListCell cell = firstEdgeCell(); cell != null; cell = cell.succ()) {
			count++;
		}
		return count;
	}

	default NodeLabel label() {
		return null;
	}

	default Bound getBound() {
		return null;
	}

	/** The node's priority among the markers of one group node: the lowest goes first. */
	default int getPriority() {
		return 0;
	}
}
