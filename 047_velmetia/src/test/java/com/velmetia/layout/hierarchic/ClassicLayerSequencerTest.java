package com.velmetia.layout.hierarchic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.velmetia.labels.Direction;
import com.velmetia.labels.LayoutKeys;
import com.velmetia.labels.MappedGraph;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.graph.NodeMap;

import org.junit.jupiter.api.Test;

class ClassicLayerSequencerTest {

	@Test
	void parallelEdgesWithSourcePortsAloneAreOrdered() {
		assertParallelEdgesAreOrdered(LayoutKeys.SOURCE_PORT_KEY);
	}

	@Test
	void parallelEdgesWithTargetPortsAloneAreOrdered() {
		assertParallelEdgesAreOrdered(LayoutKeys.TARGET_PORT_KEY);
	}

	private static void assertParallelEdgesAreOrdered(Object portKey) {
		MappedGraph g = new MappedGraph();
		Node a = g.createNode(), b = g.createNode();
		g.createEdge(a, b);
		g.createEdge(a, b);
		NodeMap ranks = g.createNodeMap();
		ranks.setInt(b, 1);
		g.addDataProvider(portKey, e -> Direction.of(Direction.SOUTH));

		NodeList[] layers = new ClassicLayerSequencer().calculateRoutes(g, ranks, 2);

		assertArrayEquals(new Object[] {b}, layers[1].toArray());
	}
}
