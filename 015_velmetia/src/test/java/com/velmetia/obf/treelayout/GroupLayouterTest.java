package com.velmetia.obf.treelayout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.labels.MappedGraph;
import com.velmetia.obf.geometry.Rectangle2;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.layout.ComponentStage;

import org.junit.jupiter.api.Test;

class GroupLayouterTest {

	/**
	 * Two trees of four nodes are laid out one by one and stand in for the main layout as a dummy
	 * each; the pair of two nodes goes to the main layout as it is. Afterwards the dummies are
	 * gone, every edge is still there, each tree keeps its levels and no two nodes overlap.
	 */
	@Test
	void twoTreesAreLaidOutApartAndKeepTheirEdges() {
		MappedGraph g = new MappedGraph();
		Node[] n = new Node[10];
		for (int i = 0; i < n.length; i++) {
			n[i] = g.createNode();
			g.setNodeSize(n[i], 30, 20);
			g.setLocation(n[i], 0, 0);
		}
		int[][] edges = { { 0, 1 }, { 0, 2 }, { 0, 3 }, { 4, 5 }, { 5, 6 }, { 4, 7 }, { 8, 9 } };
		for (int[] e : edges) {
			g.createEdge(n[e[0]], n[e[1]]);
		}
		GroupLayouter layouter = new GroupLayouter(new TreeLayouter());
		// the main layout gets the pair and each tree's root with its dummy: three components
		TreeLayouter main = new TreeLayouter();
		main.setComponentStage(new ComponentStage());
		layouter.setMainLayouter(main);

		layouter.doLayout(g);

		assertEquals(10, g.nodeCount());
		assertEquals(7, g.edgeCount());
		for (int[] e : edges) {
			assertTrue(g.getY(n[e[0]]) + g.getHeight(n[e[0]]) <= g.getY(n[e[1]]), e[0] + " above " + e[1]);
		}
		for (int i = 0; i < n.length; i++) {
			for (int j = i + 1; j < n.length; j++) {
				assertFalse(Rectangle2.intersects(g.getNodeBounds(n[i]), g.getNodeBounds(n[j])), i + " overlaps " + j);
			}
		}
	}

	/**
	 * One component that is no tree: the tree layouter alone refuses it, behind the reduction
	 * stage it lays it out with the closing edge kept.
	 */
	@Test
	void oneComponentWithACycleGoesThroughTheTreeReduction() {
		MappedGraph g = new MappedGraph();
		Node[] n = new Node[4];
		for (int i = 0; i < n.length; i++) {
			n[i] = g.createNode();
			g.setNodeSize(n[i], 30, 20);
		}
		g.createEdge(n[0], n[1]);
		g.createEdge(n[0], n[2]);
		g.createEdge(n[1], n[3]);
		g.createEdge(n[2], n[3]);
		GroupLayouter layouter = new GroupLayouter(new TreeLayouter());
		layouter.setMainLayouter(new TreeLayouter());

		layouter.doLayout(g);

		assertEquals(4, g.edgeCount());
		for (int i = 0; i < n.length; i++) {
			for (int j = i + 1; j < n.length; j++) {
				assertFalse(Rectangle2.intersects(g.getNodeBounds(n[i]), g.getNodeBounds(n[j])), i + " overlaps " + j);
			}
		}
	}
}
