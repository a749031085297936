package com.velmetia.labels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Node;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ParallelEdgeLayouterTest {

	@Test
	void coreSeesOneEdgePerPairAndTheOthersRunBesideIt() {
		MappedGraph graph = new MappedGraph();
		Node a = graph.createNode();
		Node b = graph.createNode();
		graph.setNodeSize(a, 30, 30);
		graph.setNodeSize(b, 30, 30);
		Edge e1 = graph.createEdge(a, b);
		Edge e2 = graph.createEdge(a, b);
		Edge e3 = graph.createEdge(b, a);
		int[] seen = new int[1];
		ParallelEdgeLayouter layouter = new ParallelEdgeLayouter(new LayoutStage() {
			public boolean canLayout(GraphLayoutBase g) {
				return true;
			}

			public void doLayout(GraphLayoutBase g) {
				seen[0] = g.edgeCount();
				g.setNodeCenter(a, 0, 0);
				g.setNodeCenter(b, 200, 0);
			}
		});

		layouter.doLayout(graph);

		assertEquals(1, seen[0]);
		assertEquals(3, graph.edgeCount());
		Set ys = new HashSet();
		for (Edge e : new Edge[] { e1, e2, e3 }) {
			Point s = graph.getSourcePoint(e);
			Point t = graph.getTargetPoint(e);
			// every edge stays horizontal and leaves its node within the node's height
			assertEquals(s.y, t.y, 1e-6);
			assertTrue(Math.abs(s.y) < 15);
			ys.add(Math.round(s.y * 1000));
		}
		assertEquals(3, ys.size());
	}

	@Test
	void endPointsAreKeptAsOffsetsFromTheNodeCenters() {
		MappedGraph graph = new MappedGraph();
		Node a = graph.createNode();
		Node b = graph.createNode();
		graph.setNodeSize(a, 20, 10);
		Edge e = graph.createEdge(a, b);
		graph.setNodeCenter(a, 50, 50);
		assertEquals(new Point(40, 45), graph.getLocation(a));
		graph.setSourcePoint(e, new Point(56, 48));
		graph.setNodeCenter(a, 100, 0);
		assertEquals(new Point(106, -2), graph.getSourcePoint(e));
		assertEquals(new Point(6, -2), graph.getSourcePointRel(e));
		assertEquals(2, graph.getPath(e).length());
	}
}
