package com.velmetia.obf.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Comparator;

import org.junit.jupiter.api.Test;

class GraphTest {

	@Test
	void removingANodeTakesItsEdgesAndKeepsIndicesDense() {
		Graph g = new Graph();
		Node a = g.createNode();
		Node b = g.createNode();
		Node c = g.createNode();
		Edge ab = g.createEdge(a, b);
		Edge bc = g.createEdge(b, c);
		Edge ca = g.createEdge(c, a);

		g.removeNode(b);

		assertEquals(2, g.nodeCount());
		assertEquals(1, g.edgeCount());
		assertEquals(0, a.index());
		assertEquals(1, c.index());
		assertEquals(0, ca.index());
		assertNull(ab.getGraph());
		assertEquals(1, a.inDegree());
		assertEquals(0, c.inDegree());

		g.reinsertNode(b);
		g.reinsertEdge(ab);
		g.reinsertEdge(bc);
		assertEquals(2, b.index());
		assertSame(b, a.firstOutEdge().target());
		assertSame(bc, c.firstInEdge());
		assertThrows(IllegalArgumentException.class, () -> g.reinsertEdge(ab));
	}

	@Test
	void edgesKeepTheOrderCallersGive() {
		Graph g = new Graph();
		Node v = g.createNode();
		Node w = g.createNode();
		Edge e1 = g.createEdge(v, w);
		Edge e2 = g.createEdge(v, w);
		Edge e0 = g.createEdge(v, e1, w, null, Graph.BEFORE, Graph.AFTER);
		assertSame(e0, v.firstOutEdge());
		assertSame(e1, e0.nextOutEdge());
		assertSame(e0, w.lastInEdge());

		// moves e2 in w's in edges before e1 and keeps its out position
		g.changeEdge(e2, e2.prevOutEdge(), e1, Graph.AFTER, Graph.BEFORE);
		assertSame(e2, w.firstInEdge());
		assertSame(e2, v.lastOutEdge());

		g.moveEdgeToHead(e2);
		assertSame(e2, v.firstOutEdge());

		v.sortOutEdges(Comparator.comparingInt(Edge::index));
		assertSame(e1, v.firstOutEdge());
		assertSame(e0, v.lastOutEdge());

		g.reverseEdge(e1);
		assertSame(w, e1.source());
		assertEquals(2, v.outDegree());
		assertEquals(1, v.inDegree());
	}

	@Test
	void nodeCursorsWalkNeighboursOfBothDirections() {
		Graph g = new Graph();
		Node a = g.createNode();
		Node b = g.createNode();
		Node c = g.createNode();
		g.createEdge(a, b);
		g.createEdge(c, a);
		NodeCursor nc = a.neighbors();
		assertEquals(2, nc.size());
		assertSame(b, nc.node());
		nc.next();
		assertSame(c, nc.node());
		nc.next();
		assertFalse(nc.ok());
		nc.cyclicNext();
		assertSame(b, nc.node());
		assertSame(c, a.predecessors().node());
		assertSame(a.getEdgeTo(b), a.firstOutEdge());
		assertNull(a.getEdgeTo(c));
	}

	@Test
	void dataProvidersServeEveryNameOfTheirValues() {
		Graph g = new Graph();
		Node a = g.createNode();
		NodeMap m = g.createNodeMap();
		m.setInt(a, 7);
		m.setBool(g.createNode(), true);
		g.addDataProvider("k", m);
		assertEquals(7, g.getDataProvider("k").getInt(a));
		assertEquals(7.0, g.getDataMap("k").getDouble(a));
		assertTrue(g.getDataProvider("k").getBool(g.lastNode()));

		// a provider given under a narrower name is served under every name
		g.addDataProvider("odd", new DataMap2() {
			public Object get(Object key) {
				return null;
			}

			public boolean getBool(Object key) {
				return ((Node) key).index() % 2 == 1;
			}
		});
		DataProvider p = g.getDataProvider("odd");
		assertFalse(p.getBool(a));
		assertTrue(p.contains(g.lastNode()));
		assertThrows(UnsupportedOperationException.class, () -> p.set(a, "x"));
		g.removeDataProvider("odd");
		assertNull(g.getAttributeMap("odd"));
	}

	@Test
	void listCellsStayValidWhileTheListChanges() {
		NodeList list = new NodeList();
		Graph g = new Graph();
		Node a = g.createNode();
		Node b = g.createNode();
		Node c = g.createNode();
		ListCell ca = list.appendCell(a);
		ListCell cc = list.appendCell(c);
		list.insertBefore(b, cc);
		assertEquals("[#0, #1, #2]", list.toString());

		PathCursor cur = list.cursor();
		list.removeCell(ca);
		assertFalse(cur.ok());

		ObjectList rest = list.splitAt(cc);
		assertEquals(1, list.size());
		assertSame(c, rest.first());
		assertSame(b, list.popNode());
		assertTrue(list.isEmpty());

		PointList points = new PointList(new Object[] { "c", "a", "b" });
		points.sort(Comparator.naturalOrder());
		assertEquals("[a, b, c]", points.toString());
		points.moveToFirst(points.lastCell());
		assertEquals("c", points.first());
	}

	@Test
	void toArrayMakesANewArrayWhenTheGivenOneIsTooShort() {
		Graph g = new Graph();
		NodeList list = new NodeList();
		list.add(g.createNode());
		list.add(g.createNode());

		Object[] nodes = list.toArray(new Node[0]);

		assertEquals(2, nodes.length);
		assertSame(list.last(), nodes[1]);
	}
}
