package com.velmetia.circular;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.labels.MappedGraph;
import com.velmetia.obf.geometry.Rectangle2;
import com.velmetia.obf.graph.Node;

import org.junit.jupiter.api.Test;

class CircularLayouterTest {

	private static double distance(MappedGraph g, Node a, double x, double y) {
		return Math.hypot(g.getCenterX(a) - x, g.getCenterY(a) - y);
	}

	/** Asserts that the nodes from..to-1 lie on the circle through the first three of them. */
	private static void assertOnACircle(MappedGraph g, Node[] n, int from, int to) {
		double ax = g.getCenterX(n[from]), ay = g.getCenterY(n[from]);
		double bx = g.getCenterX(n[from + 1]), by = g.getCenterY(n[from + 1]);
		double cx = g.getCenterX(n[from + 2]), cy = g.getCenterY(n[from + 2]);
		double d = 2 * (ax * (by - cy) + bx * (cy - ay) + cx * (ay - by));
		double ux = ((ax * ax + ay * ay) * (by - cy) + (bx * bx + by * by) * (cy - ay) + (cx * cx + cy * cy) * (ay - by)) / d;
		double uy = ((ax * ax + ay * ay) * (cx - bx) + (bx * bx + by * by) * (ax - cx) + (cx * cx + cy * cy) * (bx - ax)) / d;
		double r = distance(g, n[from], ux, uy);
		assertTrue(r > 20);
		for (int i = from; i < to; i++) {
			assertEquals(r, distance(g, n[i], ux, uy), 1e-6);
		}
	}

	private static void assertNoOverlaps(MappedGraph g, Node[] n) {
		for (int i = 0; i < n.length; i++) {
			for (int j = i + 1; j < n.length; j++) {
				assertFalse(Rectangle2.intersects(g.getNodeBounds(n[i]), g.getNodeBounds(n[j])), i + " overlaps " + j);
			}
		}
	}

	private static Node[] cycles(MappedGraph g, int count, int length) {
		Node[] n = new Node[count * length];
		for (int i = 0; i < n.length; i++) {
			n[i] = g.createNode();
			g.setNodeSize(n[i], 40, 30);
			g.setCenter(n[i], 17 * i, 5 * i * i);
		}
		for (int k = 0; k < n.length; k += length) {
			for (int i = 0; i < length; i++) {
				g.createEdge(n[k + i], n[k + (i + 1) % length]);
			}
		}
		return n;
	}

	@Test
	void putsACyclesNodesOnACircle() {
		MappedGraph g = new MappedGraph();
		Node[] n = cycles(g, 1, 6);
		new CircularLayouter().doLayout(g);
		assertOnACircle(g, n, 0, 6);
		assertNoOverlaps(g, n);
	}

	@Test
	void twoComponentsGetACircleEachApart() {
		MappedGraph g = new MappedGraph();
		Node[] n = cycles(g, 2, 5);
		new CircularLayouter().doLayout(g);
		assertOnACircle(g, n, 0, 5);
		assertOnACircle(g, n, 5, 10);
		assertNoOverlaps(g, n);
	}

	@Test
	void radialStyleHangsALeafOutsideTheCircle() {
		MappedGraph g = new MappedGraph();
		Node[] n = cycles(g, 1, 5);
		Node leaf = g.createNode();
		g.setNodeSize(leaf, 40, 30);
		g.createEdge(n[2], leaf);
		CircularLayouter layouter = new CircularLayouter();
		layouter.setLayoutStyle(CircularLayouter.STYLE_RADIAL);
		layouter.doLayout(g);
		assertOnACircle(g, n, 0, 5);
		double mx = 0, my = 0;
		for (int i = 0; i < 5; i++) {
			mx += g.getCenterX(n[i]) / 5;
			my += g.getCenterY(n[i]) / 5;
		}
		assertTrue(distance(g, leaf, mx, my) > distance(g, n[2], mx, my) + 30);
		assertNoOverlaps(g, new Node[] { n[0], n[1], n[2], n[3], n[4], leaf });
	}
}
