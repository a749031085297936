package com.velmetia.circular;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.velmetia.labels.MappedGraph;
import com.velmetia.obf.graph.Node;

import org.junit.jupiter.api.Test;

class CircularLayouter2Test {

	/**
	 * Two triangles that share a node and a node hanging off the second triangle: grouped by
	 * biconnected components, the shared node and the second triangle's node with the hanging edge
	 * (the articulation points) stand alone, each triangle's other nodes form a group.
	 */
	@Test
	void theArticulationPointsStandAloneAndEachBiconnectedComponentFormsAGroup() {
		MappedGraph g = new MappedGraph();
		Node[] n = new Node[6];
		for (int i = 0; i < n.length; i++) {
			n[i] = g.createNode();
		}
		g.createEdge(n[0], n[1]);
		g.createEdge(n[1], n[2]);
		g.createEdge(n[2], n[0]);
		g.createEdge(n[2], n[3]);
		g.createEdge(n[3], n[4]);
		g.createEdge(n[4], n[2]);
		g.createEdge(n[4], n[5]);
		CircularLayouter2 groups = new CircularLayouter2(g);

		groups.layout(CircularLayouter2.MODE_SINGLE);

		assertEquals(1, groups.getNodeSet(groups.getGroupOf(n[2])).size());
		assertEquals(1, groups.getNodeSet(groups.getGroupOf(n[4])).size());
		assertSame(groups.getGroupOf(n[0]), groups.getGroupOf(n[1]));
		assertEquals(2, groups.getNodeSet(groups.getGroupOf(n[0])).size());
		assertEquals(1, groups.getNodeSet(groups.getGroupOf(n[3])).size());
		assertNotSame(groups.getGroupOf(n[3]), groups.getGroupOf(n[5]));
		assertEquals(6, g.nodeCount());
	}

	/**
	 * Two squares joined by a bridge: each square's group is linked once to the articulation
	 * point on it, although two of the square's edges meet that point, so the groups form a tree.
	 */
	@Test
	void aGroupIsLinkedOnceToEachArticulationPoint() {
		MappedGraph g = new MappedGraph();
		Node[] n = new Node[8];
		for (int i = 0; i < n.length; i++) {
			n[i] = g.createNode();
		}
		for (int i = 0; i < 4; i++) {
			g.createEdge(n[i], n[(i + 1) % 4]);
			g.createEdge(n[4 + i], n[4 + (i + 1) % 4]);
		}
		g.createEdge(n[0], n[4]);
		CircularLayouter2 groups = new CircularLayouter2(g);

		groups.layout(CircularLayouter2.MODE_SINGLE);

		assertEquals(4, groups.nodeCount());
		assertEquals(3, groups.edgeCount());
		assertEquals(2, groups.getEdgeSet(groups.getGroupOf(n[1]).firstOutEdge()).size());
	}
}
