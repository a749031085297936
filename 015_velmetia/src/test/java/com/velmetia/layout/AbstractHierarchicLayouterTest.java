package com.velmetia.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.labels.MappedGraph;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.geometry.Rectangle2;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Node;

import org.junit.jupiter.api.Test;

class AbstractHierarchicLayouterTest {

	@Test
	void edgesPointDownAndLongEdgesBendInTheLayersTheyPass() {
		MappedGraph g = new MappedGraph();
		Node[] n = new Node[6];
		for (int i = 0; i < n.length; i++) {
			n[i] = g.createNode();
			g.setNodeSize(n[i], 60, 30);
		}
		Edge[] e = { g.createEdge(n[0], n[1]), g.createEdge(n[0], n[2]), g.createEdge(n[1], n[3]),
				g.createEdge(n[2], n[3]), g.createEdge(n[3], n[4]), g.createEdge(n[0], n[4]),
				// closes a cycle: the layerer reverses it for the layout only
				g.createEdge(n[4], n[1]), g.createEdge(n[5], n[5]) };

		new AbstractHierarchicLayouter().doLayout(g);

		assertEquals(8, g.edgeCount());
		assertEquals(6, g.nodeCount());
		for (int i = 0; i < n.length; i++) {
			for (int j = i + 1; j < n.length; j++) {
				assertFalse(Rectangle2.intersects(g.getNodeBounds(n[i]), g.getNodeBounds(n[j])), i + " overlaps " + j);
			}
		}
		for (int i = 0; i < 6; i++) {
			assertTrue(g.getCenterY(e[i].source()) < g.getCenterY(e[i].target()), "edge " + i + " points down");
		}
		assertTrue(e[6].source() == n[4] && e[6].target() == n[1]);
		// n0 -> n4 spans three layers: two bends, one in each layer between
		Point[] path = g.getEdgeWithEnds(e[5]).toArray();
		assertEquals(4, path.length);
		assertEquals(g.getCenterY(n[1]), path[1].y, 1e-6);
		assertEquals(g.getCenterY(n[3]), path[2].y, 1e-6);
	}

	/** In the balanced style a node of the last layer moves under its only predecessor. */
	@Test
	void theBalancedStyleAlignsTheLastLayerUnderItsPredecessor() {
		MappedGraph g = new MappedGraph();
		Node a = g.createNode(), b = g.createNode(), a1 = g.createNode(), b1 = g.createNode();
		for (Node n : new Node[] { a, b, a1, b1 }) {
			g.setNodeSize(n, 60, 30);
		}
		g.setNodeSize(a, 200, 30);
		g.createEdge(a, a1);
		g.createEdge(b, b1);
		AbstractHierarchicLayouter layouter = new AbstractHierarchicLayouter();
		layouter.setLayoutStyle(AbstractHierarchicLayouter.LAYOUT_STYLE_BALANCED);

		layouter.doLayout(g);

		assertEquals(g.getCenterX(a), g.getCenterX(a1), 1e-6);
		assertEquals(g.getCenterX(b), g.getCenterX(b1), 1e-6);
	}
}
