package com.velmetia.layout2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.labels.MappedGraph;
import com.velmetia.layout.LayerAssigner;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeMap;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeMap;

import org.junit.jupiter.api.Test;

class ConstraintIncrementalLayererTest {

	/**
	 * A node held to the first layer goes there though an edge leads to it, and a node held to
	 * another's layer shares it; the other edges keep pointing down.
	 */
	@Test
	void layerConstraintsHoldAgainstTheEdges() {
		MappedGraph g = new MappedGraph();
		Node a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode(), e = g.createNode();
		g.createEdge(a, b);
		g.createEdge(b, c);
		g.createEdge(c, d);
		ConstraintRegistry constraints = new ConstraintRegistry(g);
		constraints.addSetHead(d);
		constraints.addSame(b, e);
		RankAssigner.Layers layers = new RankAssigner.Layers();

		new ConstraintIncrementalLayerer(new PhaseRunner(new LayerAssigner())).assignLayers(g, layers, null);

		assertEquals(0, layerOf(layers, d));
		assertEquals(layerOf(layers, b), layerOf(layers, e));
		assertEquals(layerOf(layers, a) + 1, layerOf(layers, b));
		assertEquals(layerOf(layers, b) + 1, layerOf(layers, c));
	}

	/**
	 * Layering into the layers that stand: a new node between two of them gets a layer of its own
	 * inserted between them, and the standing layers keep their nodes.
	 */
	@Test
	void aNewNodeBetweenStandingLayersGetsALayerBetweenThem() {
		MappedGraph g = new MappedGraph();
		Node a = g.createNode(), b = g.createNode(), c = g.createNode(), x = g.createNode();
		g.createEdge(a, b);
		g.createEdge(b, c);
		g.createEdge(a, x);
		RankAssigner.Layers layers = new RankAssigner.Layers();
		layers.insertLayer((byte) 0, 0).addNode(a);
		layers.insertLayer((byte) 0, 1).addNode(c);
		layers.getLayer(1).addNode(x);
		NodeMap marks = g.createNodeMap();
		marks.setBool(b, true);
		g.addDataProvider(HierarchicLayouter.INCREMENTAL_NODES_KEY, marks);
		EdgeMap weights = g.createEdgeMap();
		for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
			weights.setInt(ec.edge(), 1);
		}
		g.addDataProvider(ConstraintIncrementalLayerer.EDGE_WEIGHTS_KEY, weights);

		new ConstraintIncrementalLayerer(new PhaseRunner(new LayerAssigner())).assignLayers(g, layers, null);

		assertEquals(3, layers.size());
		assertEquals(0, layerOf(layers, a));
		assertEquals(1, layerOf(layers, b));
		assertEquals(2, layerOf(layers, c));
		assertEquals(2, layerOf(layers, x));
	}

	/**
	 * A cycle (a generalization loop a, b, c) still gets a layering: every node is in a layer and
	 * only one edge of the cycle is turned against the layers.
	 */
	@Test
	void aCycleStillGetsALayering() {
		MappedGraph g = new MappedGraph();
		Node a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode();
		g.createEdge(a, b);
		g.createEdge(b, c);
		g.createEdge(c, a);
		g.createEdge(c, d);
		RankAssigner.Layers layers = new RankAssigner.Layers();

		new ConstraintIncrementalLayerer(new PhaseRunner(new LayerAssigner())).assignLayers(g, layers, null);

		int up = 0;
		for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
			int s = layerOf(layers, ec.edge().source()), t = layerOf(layers, ec.edge().target());
			assertTrue(s >= 0 && t >= 0);
			assertNotEquals(s, t);
			up += s > t ? 1 : 0;
		}
		assertEquals(1, up);
	}

	private static int layerOf(Accumulator layers, Node v) {
		for (int i = 0; i < layers.size(); i++) {
			if (layers.getLayer(i).getNodes().contains(v)) {
				return i;
			}
		}
		return -1;
	}
}
