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

class ParentCenteredLayouterTest {

	private static Node[] layOut(MappedGraph g, ParentCenteredLayouter placer) {
		Node[] n = new Node[7];
		for (int i = 0; i < n.length; i++) {
			n[i] = g.createNode();
			g.setNodeSize(n[i], 30 + 10 * i, 20);
			g.setNodeLocation(n[i], 500 - 70 * i, 300);
		}
		g.createEdge(n[0], n[1]);
		g.createEdge(n[0], n[2]);
		g.createEdge(n[0], n[3]);
		g.createEdge(n[1], n[4]);
		g.createEdge(n[1], n[5]);
		g.createEdge(n[1], n[6]);
		TreeLayouter2 layouter = new TreeLayouter2();
		layouter.setDefaultNodeLayouter(placer);
		layouter.doLayout(g);
		return n;
	}

	@Test
	void childrenFollowInARowRightOfTheirParentWithoutOverlaps() {
		MappedGraph g = new MappedGraph();
		Node[] n = layOut(g, new ParentCenteredLayouter());
		for (int i = 0; i < n.length; i++) {
			for (int j = i + 1; j < n.length; j++) {
				assertFalse(Rectangle2.intersects(g.getNodeBounds(n[i]), g.getNodeBounds(n[j])), i + " overlaps " + j);
			}
		}
		int[][] rows = { { 0, 1, 2, 3 }, { 1, 4, 5, 6 } };
		for (int[] row : rows) {
			Node parent = n[row[0]];
			// the parent ends a spacing before its first child; the children share their top, each a spacing right
			// of the one before
			assertEquals(g.getX(parent) + g.getWidth(parent) + 20, g.getX(n[row[1]]), 1e-6);
			for (int k = 2; k < row.length; k++) {
				assertEquals(g.getY(n[row[1]]), g.getY(n[row[k]]), 1e-6);
				assertTrue(g.getX(n[row[k - 1]]) + g.getWidth(n[row[k - 1]]) + 20 <= g.getX(n[row[k]]) + 1e-6);
			}
			assertTrue(g.getY(parent) < g.getY(n[row[1]]));
		}
		// all edges of a parent meet on one line between the parent and its children, in right angles
		for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
			Point[] p = g.getEdgeWithEnds(ec.edge()).toArray();
			for (int i = 1; i < p.length; i++) {
				assertTrue(Math.abs(p[i - 1].x - p[i].x) < 1e-6 || Math.abs(p[i - 1].y - p[i].y) < 1e-6,
						"diagonal segment of " + ec.edge());
			}
			Node source = ec.edge().source();
			assertEquals(g.getX(source) + g.getWidth(source), p[p.length - 3].x, 1e-6);
		}
	}

	@Test
	void reversedKeepsAnotherSpacingBeforeTheParent() {
		MappedGraph g = new MappedGraph();
		ParentCenteredLayouter placer = new ParentCenteredLayouter();
		placer.setReversed(true);
		Node[] n = layOut(g, placer);
		assertEquals(g.getX(n[0]) + g.getWidth(n[0]) + 40, g.getX(n[1]), 1e-6);
		assertEquals(g.getX(n[1]) + g.getWidth(n[1]) + 40, g.getX(n[4]), 1e-6);
	}
}
