package com.velmetia.obf.py;

import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.layout.LayoutContext;

/**
 * The layout data that the node placer reads: the context's node and edge data in the placer's
 * forms.
 */
public interface PlacementContext extends LayoutContext {
	default PlacementNodeInfo getNodeData(Node n) {
		return (PlacementNodeInfo) getNodeInfo(n);
	}

	default PlacementEdgeInfo getEdgeData(Edge e) {
		return (PlacementEdgeInfo) getElement(e);
	}
}
