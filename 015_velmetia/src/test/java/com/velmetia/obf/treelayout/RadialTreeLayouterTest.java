package com.velmetia.obf.treelayout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.labels.MappedGraph;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.geometry.Rectangle2;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Node;

import org.junit.jupiter.api.Test;

class RadialTreeLayouterTest {

	@Test
	void childrenCircleTheCenterWithoutOverlapsAndEdgesStay() {
		// a path 0-1-2 with two leaves on 1 and one on 2: the center is node 1
		MappedGraph g = new MappedGraph();
		Node[] n = new Node[6];
		for (int i = 0; i < n.length; i++) {
			n[i] = g.createNode();
			g.setNodeSize(n[i], 30, 20);
		}
		// points towards the center: it is turned for the layout and back afterwards
		Edge back = g.createEdge(n[0], n[1]);
		g.createEdge(n[1], n[2]);
		g.createEdge(n[1], n[3]);
		g.createEdge(n[1], n[4]);
		g.createEdge(n[2], n[5]);

		new RadialTreeLayouter().doLayout(g);

		Point center = g.getCenter(n[1]);
		for (int i = 0; i < n.length; i++) {
			for (int j = i + 1; j < n.length; j++) {
				assertFalse(Rectangle2.intersects(g.getNodeBounds(n[i]), g.getNodeBounds(n[j])), i + " overlaps " + j);
			}
		}
		// the grandchild lies farther out than its parent
		assertTrue(dist(center, g.getCenter(n[5])) > dist(center, g.getCenter(n[2])));
		assertEquals(5, g.edgeCount());
		assertSame(n[0], back.source());
		assertSame(n[1], back.target());
	}

	private static double dist(Point a, Point b) {
		return Math.hypot(a.x - b.x, a.y - b.y);
	}
}
