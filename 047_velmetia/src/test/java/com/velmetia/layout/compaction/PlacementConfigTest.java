package com.velmetia.layout.compaction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velmetia.labels.MappedGraph;
import com.velmetia.obf.edgelabel.PlacementResult;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Node;

import org.junit.jupiter.api.Test;

/**
 * The placement run bends the edges of a triangle as little as the cost model allows, then
 * compacts the drawing.
 */
class PlacementConfigTest {
	final MappedGraph graph = new MappedGraph();
	final Node a = node(0, 0), b = node(300, 0), c = node(0, 100);
	final Edge ab = graph.createEdge(a, b), bc = graph.createEdge(b, c), ca = graph.createEdge(c, a);

	Node node(double x, double y) {
		Node v = graph.createNode();
		graph.setSize(v, 30, 20);
		graph.setLocation(v, x, y);
		return v;
	}

	@Test
	void aTriangleGetsOneBendAndIsCompacted() {
		PlacementConfig config = new PlacementConfig();
		config.build(graph);

		PlacementResult result = config.getResult();
		// fixed edge lengths: every bend costs 1
		assertEquals(1, result.getCost());
		assertEquals(1, result.getBends(ab) + result.getBends(bc) + result.getBends(ca));
		assertEquals(3, result.getStats().edgeCount);
		// c keeps right of a along their edge, b right of c along theirs
		assertEquals(30, graph.getX(c));
		assertEquals(60, graph.getX(b));
	}

	@Test
	void withEdgeLengthsTheShortEdgeTakesTheBend() {
		PlacementConfig config = new PlacementConfig();
		config.setLayoutMode(LayoutConstants.LAYOUT_3);
		config.setVariant(LayoutConstants.ALIGN_1);
		config.build(graph);

		PlacementResult result = config.getResult();
		assertEquals(100, result.getCost());
		assertEquals(1, result.getBends(ca));
		assertEquals(0, result.getBends(ab));
	}
}
