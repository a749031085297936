package com.velmetia.layout2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.labels.MappedGraph;
import com.velmetia.obf.graph.Node;

import java.util.List;

import org.junit.jupiter.api.Test;

class SequenceConstraints3Test {

	/**
	 * Constraints "b after a" and "c after b" order a, b and c: a comes before c, not the other
	 * way, a node without constraints is ordered against none, and the three get the levels 0, 1
	 * and 2 as their lowest.
	 */
	@Test
	void chainedConstraintsOrderTheNodesAndGiveTheirLevels() {
		MappedGraph g = new MappedGraph();
		Node a = g.createNode(), b = g.createNode(), c = g.createNode(), free = g.createNode();
		SequenceConstraints3 constraints = constraints(g, a, b, c);

		assertTrue(constraints.isSequenced(g, a, c));
		assertFalse(constraints.isSequenced(g, c, a));
		assertFalse(constraints.isSequenced(g, a, free));
		int[] lower = new int[4], upper = new int[4];
		constraints.computeBounds(g, lower, upper);
		assertArrayEquals(new int[] { 0, 1, 2 }, new int[] { lower[a.index()], lower[b.index()], lower[c.index()] });
	}

	/**
	 * After popState, which clears the reachability cache, the nodes are still ordered as before.
	 */
	@Test
	void aPoppedStateStillOrdersTheNodes() {
		MappedGraph g = new MappedGraph();
		Node a = g.createNode(), b = g.createNode(), c = g.createNode();
		SequenceConstraints3 constraints = constraints(g, a, b, c);

		constraints.popState(g, node -> () -> null, false);

		assertTrue(constraints.isSequenced(g, a, c));
		assertFalse(constraints.isSequenced(g, c, a));
	}

	/**
	 * A layer whose order contradicts the constraints is put into their order.
	 */
	@Test
	void aLayerAgainstTheConstraintsIsSortedByThem() {
		MappedGraph g = new MappedGraph();
		Node a = g.createNode(), b = g.createNode(), c = g.createNode();
		SequenceConstraints3 constraints = constraints(g, a, b, c);
		RankAssigner.Layers layers = new RankAssigner.Layers();
		AbstractEdge layer = layers.insertLayer((byte) 0, 0);
		layer.addNode(c);
		layer.addNode(a);
		layer.addNode(b);

		constraints.sortByRank(g, new ChainList() {
			public int size() {
				return layers.size();
			}

			public AbstractEdge get(int index) {
				return layers.getLayer(index);
			}
		}, node -> () -> null);

		assertEquals(List.of(a, b, c), List.copyOf(layer.getNodes()));
	}

	private static SequenceConstraints3 constraints(MappedGraph g, Node a, Node b, Node c) {
		SequenceConstraints2 given = new SequenceConstraints2(g);
		given.addAfter(a, b);
		given.addAfter(b, c);
		LayoutOptions options = node -> () -> null;
		g.addDataProvider(HierarchicLayouter.LAYER_KEY, x -> new LayeredLayout(g, options, null));
		SequenceConstraints3 constraints = new SequenceConstraints3(false);
		constraints.pushState(g, options, false);
		return constraints;
	}
}
