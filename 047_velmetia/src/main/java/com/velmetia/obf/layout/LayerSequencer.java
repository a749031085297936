package com.velmetia.obf.layout;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.graph.AttributeMap;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.PathCursor;
import com.velmetia.obf.hierarchic.OrderingPolicy;

import java.util.HashMap;
import java.util.Map;

/**
 * Orders the nodes within each layer by the policy. A node marked under
 * {@link LayoutConfig#MARKER_KEY} that is in no layer first joins the layer of its first
 * neighbour that is in one.
 */
public class LayerSequencer {
	private final OrderingPolicy policy;

	public LayerSequencer(OrderingPolicy policy) {
		this.policy = policy;
	}

	public void sequence(GraphLayoutBase graph, Layer layers, LayoutContext context) {
		AttributeMap marked = graph.getDataProvider(LayoutConfig.MARKER_KEY);
		if (marked != null) {
			Map layerOf = new HashMap();
			for (int i = 0; i < layers.size(); i++) {
				for (PathCursor nc = layers.get(i).getPoints().nodes(); nc.ok(); nc.next()) {
					layerOf.put(nc.node(), layers.get(i));
				}
			}
			for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
				Node n = nc.node();
				if (marked.getBool(n) && !layerOf.containsKey(n)) {
					for (NodeCursor nb = n.neighbors(); nb.ok(); nb.next()) {
						LayerItem item = (LayerItem) layerOf.get(nb.node());
						if (item != null) {
							item.addNode(n);
							layerOf.put(n, item);
							break;
						}
					}
				}
			}
		}
		new Sorter(policy.comparator(graph)).sortEach(graph, layers, context, null);
	}
}
