package com.velmetia.obf.layout;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.graph.NodeMap;
import com.velmetia.obf.partition.ComponentCounter;
import com.velmetia.obf.util.CountedLoop;

/**
 * Layers each connected component of the graph on its own with another layerer; the k-th layer
 * of every component goes into the k-th layer of the result.
 */
public class ComponentLayerer implements Layerer {
	private final Layerer layerer;

	public ComponentLayerer(Layerer layerer) {
		this.layerer = layerer;
	}

	public void layer(GraphLayoutBase graph, Layer layers, LayoutContext context) {
		NodeMap components = graph.createNodeMap();
		int count = ComponentCounter.count(graph, components);
		if (count <= 1) {
			graph.disposeNodeMap(components);
			layerer.layer(graph, layers, context);
			return;
		}
		CountedLoop parts = new CountedLoop(graph, components);
		for (int i = 0; i < count; i++) {
			parts.setIteration(Integer.valueOf(i));
			Layer part = layers.createEmpty();
			layerer.layer(graph, part, context);
			for (int k = 0; k < part.size(); k++) {
				if (k == layers.size()) {
					layers.insert(part.get(k).getType(), k);
				}
				NodeList nodes = new NodeList(part.get(k).getPoints().cursor());
				for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
					Node v = nc.node();
					layers.get(k).addNode(v);
				}
			}
		}
		parts.finish();
		graph.disposeNodeMap(components);
	}
}
