package com.velmetia.obf.routingsupport;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.LayoutStage;
import com.velmetia.labels.MappedGraph;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Node;

import org.junit.jupiter.api.Test;

class CollinearBendHiderTest {

	@Test
	void hiddenBendComesBackAtItsShareOfTheMovedSegment() {
		MappedGraph g = new MappedGraph();
		Node u = g.createNode(), v = g.createNode();
		g.setNodeSize(u, 10, 10);
		g.setNodeSize(v, 10, 10);
		g.setNodeCenter(u, 0, 0);
		g.setNodeCenter(v, 100, 100);
		Edge e = g.createEdge(u, v);
		g.getEdgeLayout(e).addPoint(25, 0);
		g.getEdgeLayout(e).addPoint(100, 0);
		int[] bendsSeen = new int[1];
		// the core moves the first segment down by 20
		LayoutStage core = new LayoutStage() {
			public boolean canLayout(GraphLayoutBase graph) {
				return true;
			}

			public void doLayout(GraphLayoutBase graph) {
				bendsSeen[0] = graph.getEdgeLayout(e).size();
				graph.getEdgeLayout(e).setPoint(0, 100, 20);
				graph.setSourcePoint(e, new Point(0, 20));
			}
		};

		new CollinearBendHider(core).doLayout(g);

		assertEquals(1, bendsSeen[0]);
		assertArrayEquals(new Point[] {new Point(0, 20), new Point(25, 20), new Point(100, 20), new Point(100, 100)},
				g.getEdgeWithEnds(e).toArray());
	}
}
