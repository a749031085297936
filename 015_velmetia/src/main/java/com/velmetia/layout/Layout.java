package com.velmetia.layout;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.graph.DataMap2;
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

	void applyLayout(GraphLayoutBase graph, NodeList[] layers, DataMap2 layerIds);

	void setFixedNodes(NodeMap fixedNodes);

	void setBorderDistance(double distance);

	void setLayerDistance(double distance);

	void setEdgeSpacing(double spacing);

	void setNodeDistance(double distance);
}
