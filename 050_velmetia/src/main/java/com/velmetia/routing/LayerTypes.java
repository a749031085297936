package com.velmetia.routing;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.graph.AttributeMap;
import com.velmetia.obf.graph.ListCell;
import com.velmetia.obf.graph.NodeList;

/**
 * Kinds of the nodes the channel router puts into the layers, and of a layer by its nodes. A node
 * without a kind is one of the graph's own.
 */
final class LayerTypes {
	static final Object PROXY = "PROXY";
	static final Object REGULAR = "REGULAR";
	static final Object EMPTY = "EMPTY";

	private LayerTypes() {
	}

	static AttributeMap createTypeMap(GraphLayoutBase graph) {
		return graph.createNodeMap();
	}

	/**
	 * REGULAR when the layer holds a node of the graph's own, else EMPTY (no node, or only
	 * proxies and other inserted nodes).
	 */
	static Object typeOf(NodeList layer, AttributeMap kinds) {
		for (ListCell cell = layer.head(); cell != null; cell = cell.next()) {
			if (kinds.get(cell.getInfo()) == null) {
				return REGULAR;
			}
		}
		return EMPTY;
	}
}
