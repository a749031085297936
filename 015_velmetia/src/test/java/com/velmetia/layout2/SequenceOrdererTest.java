package com.velmetia.layout2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velmetia.labels.MappedGraph;
import com.velmetia.obf.graph.Node;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SequenceOrdererTest {

	/**
	 * The nodes of a layer take the order of their sequence keys; a node without a key stays
	 * behind the keyed node before it.
	 */
	@Test
	void theNodesOfALayerFollowTheirSequenceKeys() {
		MappedGraph g = new MappedGraph();
		Node c = g.createNode(), a = g.createNode(), free = g.createNode(), b = g.createNode();
		Map<Node, SortKey> keys = new HashMap<>();
		keys.put(c, new SortKey("z"));
		keys.put(a, new SortKey("x"));
		keys.put(b, new SortKey("y"));
		RankAssigner.Layers layers = new RankAssigner.Layers();
		AbstractEdge layer = layers.insertLayer((byte) 0, 0);
		for (Node n : new Node[] { c, a, free, b }) {
			layer.addNode(n);
		}
		ChainList chains = new ChainList() {
			public int size() {
				return layers.size();
			}

			public AbstractEdge get(int index) {
				return layers.getLayer(index);
			}
		};
		LayoutOptions options = node -> () -> keys.get(node);

		SequenceOrderer orderer = new SequenceOrderer();
		orderer.collectSequences(g, chains, options);
		orderer.orderNodesInSequences(g, chains, options);

		assertEquals(List.of(a, free, b, c), List.copyOf(layer.getNodes()));
	}
}
