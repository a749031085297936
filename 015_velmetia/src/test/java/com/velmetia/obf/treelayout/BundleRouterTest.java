package com.velmetia.obf.treelayout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.labels.MappedGraph;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.geometry.Rectangle2;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.Node;

import org.junit.jupiter.api.Test;

class BundleRouterTest {

	@Test
	void firstHalfOfTheChildrenGoesToTheLeadingPlacerTheRestToTheTrailingOne() {
		layOut(false);
	}

	@Test
	void belowAParentTheHalvesCountOnlyTheChildren() {
		layOut(true);
	}

	private static void layOut(boolean withParent) {
		MappedGraph g = new MappedGraph();
		Node[] n = new Node[5];
		for (int i = 0; i < n.length; i++) {
			n[i] = g.createNode();
			g.setNodeSize(n[i], 40, 20);
		}
		Node parent = null;
		if (withParent) {
			parent = g.createNode();
			g.setNodeSize(parent, 40, 20);
			g.createEdge(parent, n[0]);
		}
		for (int i = 1; i < n.length; i++) {
			g.createEdge(n[0], n[i]);
		}
		TreeLayouter2 layouter = new TreeLayouter2();
		layouter.setDefaultNodeLayouter(new BundleRouter(Flags.LayoutOption.DEFAULT, new ParentCenteredLayouter(),
				new TopDownTreeLayouter()));
		layouter.doLayout(g);
		// the side nodes are gone and every edge leaves the root again
		assertEquals(withParent ? 6 : 5, g.nodeCount());
		for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			assertEquals(e.target() == n[0] ? parent : n[0], e.source());
			Point[] p = g.getEdgeWithEnds(e).toArray();
			for (int i = 1; i < p.length; i++) {
				assertTrue(p[i - 1].x == p[i].x || p[i - 1].y == p[i].y, "orthogonal");
			}
		}
		for (int i = 0; i < n.length; i++) {
			for (int j = i + 1; j < n.length; j++) {
				assertFalse(Rectangle2.intersects(g.getNodeBounds(n[i]), g.getNodeBounds(n[j])), i + " overlaps " + j);
			}
		}
		// the leading bundle (first two children) is a row right of the root on one shared line, the trailing one
		// (the last two) is laid out by the other placer, left of the root
		double right = g.getX(n[0]) + g.getWidth(n[0]);
		assertTrue(g.getX(n[1]) > right && g.getX(n[2]) > right);
		assertEquals(g.getY(n[1]), g.getY(n[2]), 1e-6);
		Point[] p1 = g.getEdgeWithEnds(n[0].edgeTo(n[1])).toArray();
		Point[] p2 = g.getEdgeWithEnds(n[0].edgeTo(n[2])).toArray();
		assertEquals(p1[p1.length - 2].y, p2[p2.length - 2].y, 1e-6);
		assertTrue(g.getX(n[3]) + g.getWidth(n[3]) <= g.getX(n[0]) && g.getX(n[4]) + g.getWidth(n[4]) <= g.getX(n[0]));
	}
}
