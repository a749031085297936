package com.velmetia.layout.hierarchic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.velmetia.labels.MappedGraph;
import com.velmetia.layout.RouteCalculator;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.graph.NodeMap;

import org.junit.jupiter.api.Test;

class MementoSequencerTest {

	@Test
	void aSecondRunKeepsTheOrderOfTheFirst() {
		MappedGraph g = new MappedGraph();
		Node a = g.createNode(), b = g.createNode(), c = g.createNode();
		NodeMap ids = g.createNodeMap();
		ids.set(a, "a");
		ids.set(b, "b");
		ids.set(c, "c");
		NodeMap layers = g.createNodeMap();
		// one layer: the first delegate orders c, a, b; the second b, a, c
		RouteCalculator first = (graph, layerMap, count) -> new NodeList[] {list(c, a, b)};
		RouteCalculator second = (graph, layerMap, count) -> new NodeList[] {list(b, a, c)};
		MementoSequencer sequencer = new MementoSequencer();

		sequencer.initialize(first, ids);
		sequencer.calculateRoutes(g, layers, 1);
		sequencer.initialize(second, ids);
		NodeList[] again = sequencer.calculateRoutes(g, layers, 1);

		assertArrayEquals(new Object[] {c, a, b}, again[0].toArray());
	}

	private static NodeList list(Node... nodes) {
		NodeList list = new NodeList();
		for (Node n : nodes) {
			list.add(n);
		}
		return list;
	}
}
