package com.velmetia.circular;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.velmetia.labels.MappedGraph;
import com.velmetia.obf.geometry.Rectangle2;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class CircularLayoutTest {

	@Test
	void placesEveryNodeOnOneCircleWithoutOverlaps() {
		MappedGraph g = new MappedGraph();
		Node[] n = new Node[7];
		for (int i = 0; i < n.length; i++) {
			n[i] = g.createNode();
			g.setNodeSize(n[i], 40, 30);
		}
		for (int i = 0; i < n.length; i++) {
			g.createEdge(n[i], n[(i + 1) % n.length]);
		}
		g.createEdge(n[0], n[3]);
		g.createEdge(n[1], n[5]);
		g.createEdge(n[2], n[6]);
		g.createEdge(n[2], n[2]);

		new CircularLayout().doLayout(g);

		double r = Math.hypot(g.getCenterX(n[0]), g.getCenterY(n[0]));
		for (int i = 0; i < n.length; i++) {
			assertEquals(r, Math.hypot(g.getCenterX(n[i]), g.getCenterY(n[i])), 1e-6);
			for (int j = i + 1; j < n.length; j++) {
				assertFalse(Rectangle2.intersects(g.getNodeBounds(n[i]), g.getNodeBounds(n[j])), i + " overlaps " + j);
			}
		}
		assertEquals(11, g.edgeCount());
	}

	@Test
	void sequenceHoldsEveryNodeOnce() {
		MappedGraph g = new MappedGraph();
		Node[] n = new Node[8];
		for (int i = 0; i < n.length; i++) {
			n[i] = g.createNode();
		}
		// a wheel: one hub joined to a ring, plus a pendant node
		for (int i = 1; i < 7; i++) {
			g.createEdge(n[0], n[i]);
			g.createEdge(n[i], n[i % 6 + 1]);
		}
		g.createEdge(n[3], n[7]);
		int edges = g.edgeCount();
		Set seen = new HashSet();
		int count = 0;
		for (NodeCursor nc = new RadialLayouter().sequence(g); nc.ok(); nc.next()) {
			seen.add(nc.node());
			count++;
		}
		assertEquals(8, count);
		assertEquals(8, seen.size());
		assertEquals(edges, g.edgeCount());
	}
}
