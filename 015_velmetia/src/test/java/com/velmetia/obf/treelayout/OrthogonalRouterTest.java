package com.velmetia.obf.treelayout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.labels.MappedGraph;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.geometry.Rectangle2;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.Node;

import org.junit.jupiter.api.Test;

class OrthogonalRouterTest {

	@Test
	void fourColumnsBelowTheParentWithoutOverlaps() {
		MappedGraph g = new MappedGraph();
		Node[] n = new Node[8];
		for (int i = 0; i < n.length; i++) {
			n[i] = g.createNode();
			g.setNodeSize(n[i], 40, 20);
		}
		for (int i = 1; i < 7; i++) {
			g.createEdge(n[0], n[i]);
		}
		g.createEdge(n[1], n[7]);
		TreeLayouter2 layouter = new TreeLayouter2();
		layouter.setDefaultNodeLayouter(new OrthogonalRouter());
		layouter.doLayout(g);
		for (int i = 0; i < n.length; i++) {
			for (int j = i + 1; j < n.length; j++) {
				assertFalse(Rectangle2.intersects(g.getNodeBounds(n[i]), g.getNodeBounds(n[j])), i + " overlaps " + j);
			}
		}
		for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
			Point[] p = g.getEdgeWithEnds(ec.edge()).toArray();
			for (int i = 1; i < p.length; i++) {
				assertTrue(p[i - 1].x == p[i].x || p[i - 1].y == p[i].y, "orthogonal");
			}
		}
		double centerX = g.getX(n[0]) + g.getWidth(n[0]) / 2;
		double bottom = g.getY(n[0]) + g.getHeight(n[0]);
		for (int i = 1; i < 7; i++) {
			Point[] p = g.getEdgeWithEnds(n[0].edgeTo(n[i])).toArray();
			// every edge leaves the parent at its bottom center; all children hang below the parent
			assertEquals(centerX, p[0].x, 1e-6);
			assertEquals(bottom, p[0].y, 1e-6);
			assertTrue(g.getY(n[i]) >= bottom + 20 - 1e-6, i + " below");
			Point end = p[p.length - 1];
			if (i <= 3) {
				// the outer columns (the first half of the edges) are entered from the top
				assertEquals(g.getY(n[i]), end.y, 1e-6);
			} else {
				// the center columns hang on both sides of one bus line down from the parent's center and are
				// entered from the side that faces it
				assertEquals(centerX, p[p.length - 2].x, 1e-6);
				double side = g.getX(n[i]) > centerX ? g.getX(n[i]) : g.getX(n[i]) + g.getWidth(n[i]);
				assertEquals(side, end.x, 1e-6);
			}
		}
		// the left center column lies left of the bus, the right one right of it, one child under the other
		assertTrue(g.getX(n[4]) + g.getWidth(n[4]) < centerX && g.getX(n[5]) > centerX);
		assertEquals(g.getY(n[5]) + 40, g.getY(n[6]), 1e-6);
	}
}
