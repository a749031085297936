package com.velmetia.layout.hierarchic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.labels.MappedGraph;
import com.velmetia.layout.AbstractHierarchicLayouter;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.geometry.Rectangle2;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Node;

import org.junit.jupiter.api.Test;

class LayoutOptimizerTest {

	/**
	 * As the hierarchic layout's drawer, the network simplex placement leaves no two nodes
	 * overlapping, keeps the node distance within a layer, runs a long edge straight down through
	 * its bends, and leaves the graph's edges as they were (the helper edges it adds between layers
	 * without edges are taken out again).
	 */
	@Test
	void theLayeredLayoutHasNoOverlapsAndStraightChains() {
		MappedGraph g = new MappedGraph();
		Node[] n = new Node[5];
		double[] widths = { 60, 100, 40, 80, 30 };
		for (int i = 0; i < n.length; i++) {
			n[i] = g.createNode();
			g.setNodeSize(n[i], widths[i], 30);
		}
		g.createEdge(n[0], n[1]);
		g.createEdge(n[0], n[2]);
		g.createEdge(n[1], n[3]);
		g.createEdge(n[2], n[3]);
		g.createEdge(n[3], n[4]);
		Edge longEdge = g.createEdge(n[0], n[4]);
		AbstractHierarchicLayouter layouter = new AbstractHierarchicLayouter();
		LayoutOptimizer drawer = new LayoutOptimizer();
		drawer.setNodeDistance(20);
		layouter.setDrawer(drawer);

		layouter.doLayout(g);

		assertEquals(6, g.edgeCount());
		assertEquals(5, g.nodeCount());
		for (int i = 0; i < n.length; i++) {
			for (int j = i + 1; j < n.length; j++) {
				assertFalse(Rectangle2.intersects(g.getNodeBounds(n[i]), g.getNodeBounds(n[j])), i + " overlaps " + j);
			}
		}
		assertTrue(Math.abs(g.getCenterX(n[1]) - g.getCenterX(n[2])) >= (100 + 40) / 2 + 20 - 1e-6);
		// the long edge runs through one column down to its target
		Point[] path = g.getEdgeWithEnds(longEdge).toArray();
		assertEquals(4, path.length);
		assertEquals(path[1].x, path[2].x, 1e-6);
		assertEquals(path[1].x, g.getCenterX(n[4]), 1e-6);
	}

	/**
	 * Each pair of neighbouring layers is joined through one of its own edges; a helper edge from
	 * the first node of a layer without edges into the next layer no longer pulls that layer's
	 * first node aside, so a lone child sits straight below its parent beside unrelated nodes.
	 */
	@Test
	void aLoneChildSitsBelowItsParentBesideOtherTrees() {
		MappedGraph g = new MappedGraph();
		Node[] n = new Node[6];
		for (int i = 0; i < n.length; i++) {
			n[i] = g.createNode();
			g.setNodeSize(n[i], 40, 30);
		}
		g.createEdge(n[0], n[1]);
		g.createEdge(n[0], n[2]);
		g.createEdge(n[3], n[4]);
		AbstractHierarchicLayouter layouter = new AbstractHierarchicLayouter();
		layouter.setDrawer(new LayoutOptimizer());

		layouter.doLayout(g);

		assertEquals(g.getCenterX(n[3]), g.getCenterX(n[4]), 1e-6);
		assertEquals(3, g.edgeCount());
	}
}
