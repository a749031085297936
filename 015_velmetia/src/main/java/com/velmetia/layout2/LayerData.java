package com.velmetia.layout2;

import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.ListCell;
import com.velmetia.obf.graph.Node;

/**
 * The kinds of node and edge data of the layered layout with groups.
 */
public final class LayerData {

	private LayerData() {
	}

	/** A group's begin or end marker (types 12 and 13). */
	public interface ConstrainedNode extends Layer {
	}

	/** A node that can be routed inside a group: its root group and its place. */
	public interface RoutableNode extends Layer {

		void setRoot(Node root);

		void addEdge(Edge edge);

		void setDepth(int depth);

		/** Puts the node into the sequence (swimlane) of the key. */
		void attach(SortKey sequence);
	}

	/** A link node (type 15) that carries the edges of a group. */
	public interface LinkNode extends Layer {

		void removeEdgeCell(ListCell cell);

		int edgeCellCount();
	}

	/** An edge whose ends may lie in groups. */
	public interface GroupEdge extends EdgeData {

		/** Takes the source (or target) end's data anew from the given group, null: none. */
		void derive(boolean source, Object group);

		void setSourceGroup(Object group);

		void setTargetGroup(Object group);
	}

	/** An edge whose two ends' groups are held as a pair. */
	public interface EdgeGroupPair extends EdgeData {

		void derive(boolean source, Object group);
	}
}
