package com.velmetia.obf.router;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.labels.MappedGraph;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeList;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class BusRouterTest {
	private final MappedGraph g = new MappedGraph();
	private final Node a = node(100, 15, 30);
	private final Node b = node(500, 150, 30);
	// a horizontal bus line at y 100 (x 0 to 300) and a vertical one at x 400 (y 0 to 300)
	private final BusRequest h = new BusRequest(node(150, 100, 10), true, 100, new Rectangle2D.Double(0, 100, 300, 0), 10, false);
	private final BusRequest v = new BusRequest(node(400, 150, 10), false, 400, new Rectangle2D.Double(400, 0, 0, 300), 10, false);
	private final List requests = new ArrayList(Arrays.asList(h, v));
	private final BusSupport.Context context = new BusSupport.Context(g,
			Arrays.asList(new BusSupport.Bus(a, 0, false), new BusSupport.Bus(b, 1, false)));

	private Node node(double cx, double cy, double size) {
		Node n = g.createNode();
		g.setNodeSize(n, size, size);
		g.setNodeCenter(n, cx, cy);
		return n;
	}

	@Test
	void eachEndJoinsTheNearestBusLineAndTheLinesAreJoined() {
		NodeList dummies = new BusRouter(new OrthogonalEdgeRouter()).route(context, requests);
		for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
			Point[] p = g.getPath(ec.edge()).getPoints();
			for (int i = 1; i < p.length; i++) {
				assertTrue(p[i - 1].x == p[i].x || p[i - 1].y == p[i].y, "orthogonal");
			}
		}
		// the upper left node hangs on the horizontal line, the right node on the vertical one; each
		// line is the segment between the dummies where its edges end, and an edge joins the lines
		assertEquals(4, dummies.size());
		assertEquals(100, g.getCenterY(a.firstInEdge().source()), 1e-6);
		assertEquals(400, g.getCenterX(b.firstInEdge().source()), 1e-6);
		int joins = 0;
		for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
			joins += dummies.contains(ec.edge().source()) && dummies.contains(ec.edge().target()) ? 1 : 0;
		}
		assertEquals(3, joins);
		assertEquals(0, h.getNode().degree());
		assertEquals(0, v.getNode().degree());
	}

	@Test
	void aLineServingTooFewEndsIsDroppedAndItsEndsMoveToAnother() {
		// the vertical line serves the right node and one below it, the horizontal line only the
		// upper left node, which then moves to the vertical line
		Node below = node(500, 250, 30);
		BusRouter router = new BusRouter(new OrthogonalEdgeRouter());
		router.setMinCount(2);
		NodeList dummies = router.route(new BusSupport.Context(g, Arrays.asList(new BusSupport.Bus(a, 0, false),
				new BusSupport.Bus(b, 1, false), new BusSupport.Bus(below, 2, false))), requests);
		assertEquals(Arrays.asList(v), requests);
		assertNull(h.getNode().getGraph());
		assertTrue(dummies.contains(a.firstInEdge().source()));
		assertEquals(400, g.getCenterX(a.firstInEdge().source()), 1e-6);
	}

	@Test
	void anEndHandedOnByADroppedLineCountsForItsNewLine() {
		BusRequest x = new BusRequest(node(100, 300, 10), true, 300, new Rectangle2D.Double(0, 300, 200, 0), 10, false);
		BusRequest y = new BusRequest(node(500, 300, 10), true, 300, new Rectangle2D.Double(400, 300, 200, 0), 10, false);
		BusRequest z = new BusRequest(node(800, 300, 10), true, 300, new Rectangle2D.Double(700, 300, 200, 0), 10, false);
		List buses = new ArrayList();
		double[] ends = {50, 150, 500, 700};
		for (int i = 0; i < ends.length; i++) {
			buses.add(new BusSupport.Bus(node(ends[i], 215, 30), i, false));
		}
		List three = new ArrayList(Arrays.asList(x, y, z));
		BusRouter router = new BusRouter(new OrthogonalEdgeRouter());
		router.setMinCount(2);
		// the line on the right serves one end only and goes; its end moves to the middle line,
		// which then serves two and stays
		router.route(new BusSupport.Context(g, buses), three);
		assertEquals(Arrays.asList(x, y), three);
		double end = g.getCenterX(((BusSupport.Bus) buses.get(3)).getMainEdge().source());
		assertTrue(end >= 400 && end <= 600, "on the middle line");
	}
}
