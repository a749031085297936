package com.velmetia.obf.router;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.labels.MappedGraph;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeMap;
import com.velmetia.obf.graph.Node;

import org.junit.jupiter.api.Test;

class BusRouter2Test {
	private final MappedGraph g = new MappedGraph();

	private Node node(double cx, double cy) {
		Node n = g.createNode();
		g.setNodeSize(n, 30, 30);
		g.setNodeCenter(n, cx, cy);
		return n;
	}

	@Test
	void theEdgesOfABusShareItsLine() {
		Node a = node(100, 15);
		Node b = node(300, 15);
		Node c = node(200, 200);
		Edge ab = g.createEdge(a, b);
		Edge ac = g.createEdge(a, c);
		EdgeMap descriptors = g.createEdgeMap();
		Object bus = new Object();
		descriptors.set(ab, new EdgeDescriptor(bus));
		descriptors.set(ac, new EdgeDescriptor(bus));
		g.setData(BusRouter2.edgeDescriptorKey, descriptors);
		new BusRouter2().doLayout(g);
		assertEquals(3, g.nodeCount());
		Point[] p = g.getPath(ab).getPoints();
		for (int i = 1; i < p.length; i++) {
			assertTrue(p[i - 1].x == p[i].x || p[i - 1].y == p[i].y, "orthogonal");
		}
		// the line runs below the upper nodes, at the node distance from them
		assertArrayEquals(new Point[] {new Point(100, 30), new Point(100, 40), new Point(300, 40), new Point(300, 30)}, p);
		Point[] q = g.getPath(ac).getPoints();
		assertEquals(new Point(100, 40), q[1]);
		assertEquals(new Point(200, 40), q[q.length - 2]);
		assertEquals(new Point(200, 185), q[q.length - 1]);
	}

	@Test
	void anEdgeOfNoBusIsRoutedOnItsOwnAroundTheNodeInItsWay() {
		Node a = node(15, 15);
		node(150, 15);
		Node b = node(300, 15);
		Edge ab = g.createEdge(a, b);
		new BusRouter2().doLayout(g);
		Point[] p = g.getPath(ab).getPoints();
		assertEquals(4, p.length);
		for (int i = 1; i < p.length; i++) {
			assertTrue(p[i - 1].x == p[i].x || p[i - 1].y == p[i].y, "orthogonal");
		}
		// it leaves and enters on the same side, at the node distance past the middle node's box
		assertEquals(p[0].y, p[3].y, 1e-6);
		assertEquals(Math.abs(p[1].y - 15), 25, 1e-6);
	}
}
