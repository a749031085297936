package com.velmetia.obf.partition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeMap;

import org.junit.jupiter.api.Test;

class CutPartitionerTest {

	private static Node[] twoTrianglesAndABridge(Graph g) {
		Node[] v = new Node[6];
		for (int i = 0; i < v.length; i++) {
			v[i] = g.createNode();
		}
		g.createEdge(v[0], v[1]);
		g.createEdge(v[1], v[2]);
		g.createEdge(v[2], v[0]);
		g.createEdge(v[3], v[4]);
		g.createEdge(v[4], v[5]);
		g.createEdge(v[5], v[3]);
		g.createEdge(v[2], v[3]);
		return v;
	}

	/**
	 * The bridge between two triangles carries the most shortest paths and is cut first; the two
	 * triangles are the best partition, and the graph keeps all its edges afterwards.
	 */
	@Test
	void twoTrianglesJoinedByABridgeAreTwoClusters() {
		Graph g = new Graph();
		Node[] v = twoTrianglesAndABridge(g);
		NodeMap clusters = g.createNodeMap();

		int count = new CutPartitioner().partition(g, clusters);

		assertEquals(2, count);
		assertEquals(clusters.getInt(v[0]), clusters.getInt(v[1]));
		assertEquals(clusters.getInt(v[0]), clusters.getInt(v[2]));
		assertEquals(clusters.getInt(v[3]), clusters.getInt(v[4]));
		assertEquals(clusters.getInt(v[3]), clusters.getInt(v[5]));
		assertNotEquals(clusters.getInt(v[0]), clusters.getInt(v[3]));
		assertEquals(7, g.edgeCount());
	}

	/**
	 * The local mode (a low setting) weighs the edges near each cut again and finds the same two
	 * clusters.
	 */
	@Test
	void theLocalModeFindsTheSameClusters() {
		Graph g = new Graph();
		Node[] v = twoTrianglesAndABridge(g);
		NodeMap clusters = g.createNodeMap();
		CutPartitioner partitioner = new CutPartitioner();
		partitioner.configure(0.2);

		assertEquals(2, partitioner.partition(g, clusters));
		assertEquals(clusters.getInt(v[1]), clusters.getInt(v[2]));
		assertEquals(clusters.getInt(v[4]), clusters.getInt(v[5]));
		assertNotEquals(clusters.getInt(v[2]), clusters.getInt(v[3]));
	}
}
