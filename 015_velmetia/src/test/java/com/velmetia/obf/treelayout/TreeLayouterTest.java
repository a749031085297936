package com.velmetia.obf.treelayout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.labels.MappedGraph;
import com.velmetia.obf.geometry.Rectangle2;
import com.velmetia.obf.graph.Node;

import org.junit.jupiter.api.Test;

class TreeLayouterTest {
	private final MappedGraph g = new MappedGraph();
	private final Node[] n = new Node[7];
	// the leaves 4 to 6 hang below 1
	private final int[] parent = { -1, 0, 0, 0, 1, 1, 1 };

	TreeLayouterTest() {
		for (int i = 0; i < n.length; i++) {
			n[i] = g.createNode();
			g.setNodeSize(n[i], 30 + 5 * i, 40 - 3 * i);
		}
		for (int i = 1; i < n.length; i++) {
			g.createEdge(n[parent[i]], n[i]);
		}
	}

	private void assertTreeWithoutOverlaps() {
		for (int i = 0; i < n.length; i++) {
			for (int j = i + 1; j < n.length; j++) {
				assertFalse(Rectangle2.intersects(g.getNodeBounds(n[i]), g.getNodeBounds(n[j])), i + " overlaps " + j);
			}
			if (i > 0) {
				Node p = n[parent[i]];
				assertTrue(g.getY(p) + g.getHeight(p) < g.getY(n[i]), parent[i] + " above " + i);
			}
		}
	}

	@Test
	void defaultSettingsGiveLevelsWithoutOverlaps() {
		new TreeLayouter().doLayout(g);
		assertTreeWithoutOverlaps();
		// the children of a node stand on one level, the node over the middle of its children
		assertEquals(g.getY(n[1]), g.getY(n[3]), 1e-6);
		assertEquals(g.getY(n[4]), g.getY(n[6]), 1e-6);
		double mid = (g.getCenterX(n[4]) + g.getCenterX(n[6])) / 2;
		assertEquals(mid, g.getCenterX(n[1]), 1e-6);
	}

	@Test
	void levelFourPolicyStacksLeavesInAColumn() {
		TreeLayouter layouter = new TreeLayouter();
		layouter.setRoutingPolicy(TreeLayouter.POLICY_LEVEL_FOUR);
		layouter.doLayout(g);
		assertTreeWithoutOverlaps();
		assertEquals(g.getX(n[4]), g.getX(n[6]), 1e-6);
		assertTrue(g.getY(n[4]) + g.getHeight(n[4]) < g.getY(n[5]));
		assertTrue(g.getX(n[4]) > g.getCenterX(n[1]));
	}
}
