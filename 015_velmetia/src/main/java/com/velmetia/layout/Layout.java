package com.velmetia.layout;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.graph.NodeMap;

/**
 * Assigns the coordinates of a layered graph: the layers, each in its order, become rows.
 */
public interface Layout {
	/** Data: extra space to keep left of a node within its layer. */
	Object LEFT_INSET_KEY = "Layout.LEFT_INSET_KEY";
	/** Data: extra space to keep right of a node within its layer. */
	Object RIGHT_INSET_KEY = "Layout.RIGHT_INSET_KEY";
	/** Data: extra space to keep above a node. */
	Object TOP_INSET_KEY = "Layout.TOP_INSET_KEY";
	/** Data: extra space to keep below a node. */
	Object BOTTOM_INSET_KEY = "Layout.BOTTOM_INSET_KEY";
	/** Data: the position a node should take within its layer. */
	Object PREFERRED_POSITION_KEY = "Layout.PREFERRED_POSITION_KEY";
	/** The space kept after a node along its layer: the right inset. */
	Object FORWARD_KEY = RIGHT_INSET_KEY;
	/** The space kept before a node along its layer: the left inset. */
	Object BACKWARD_KEY = LEFT_INSET_KEY;

	/**
	 * Marks the edges from each layer to the next that cross an inner segment there (an edge
	 * between two chain nodes: nodes at most 1 wide with one edge in and one out), by the places of
	 * the nodes in their layers (by node index).
	 */
	static void assignRanks(NodeList[] layers, DataMap2 marks, GraphLayoutBase graph, int[] places) {
		for (int i = 0; i + 1 < layers.length; i++) {
			java.util.Set next = new java.util.HashSet();
			for (NodeCursor nc = layers[i + 1].nodes(); nc.ok(); nc.next()) {
				next.add(nc.node());
			}
			java.util.List edges = new java.util.ArrayList();
			for (NodeCursor nc = layers[i].nodes(); nc.ok(); nc.next()) {
				for (EdgeCursor ec = nc.node().outEdges(); ec.ok(); ec.next()) {
					if (next.contains(ec.edge().target())) {
						edges.add(ec.edge());
					}
				}
			}
			for (int j = 0; j < edges.size(); j++) {
				Edge inner = (Edge) edges.get(j);
				if (!isChainNode(graph, inner.source()) || !isChainNode(graph, inner.target())) {
					continue;
				}
				for (int k = 0; k < edges.size(); k++) {
					Edge e = (Edge) edges.get(k);
					if ((places[e.source().index()] - places[inner.source().index()])
							* (places[e.target().index()] - places[inner.target().index()]) < 0) {
						marks.setBool(e, true);
					}
				}
			}
		}
	}

	private static boolean isChainNode(GraphLayoutBase graph, Node n) {
		return graph.width(n) <= 1 && n.inDegree() == 1 && n.outDegree() == 1;
	}

	void applyLayout(GraphLayoutBase graph, NodeList[] layers, DataMap2 layerIds);

	void setFixedNodes(NodeMap fixedNodes);

	void setBorderDistance(double distance);

	void setLayerDistance(double distance);

	void setEdgeSpacing(double spacing);

	void setNodeDistance(double distance);
}
