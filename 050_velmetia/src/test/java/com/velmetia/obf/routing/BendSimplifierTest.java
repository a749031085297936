package com.velmetia.obf.routing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.velmetia.labels.MappedGraph;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Node;

import org.junit.jupiter.api.Test;

class BendSimplifierTest {

	@Test
	void dropsBendsThePathRunsStraightThroughAndKeepsTheEnds() {
		MappedGraph g = new MappedGraph();
		Node u = g.createNode(), v = g.createNode();
		g.setNodeSize(u, 10, 10);
		g.setNodeSize(v, 10, 10);
		g.setNodeCenter(u, 0, 0);
		g.setNodeCenter(v, 100, 100);
		Edge e = g.createEdge(u, v);
		g.getEdgeLayout(e).addPoint(50, 0);
		g.getEdgeLayout(e).addPoint(100, 0);
		g.getEdgeLayout(e).addPoint(100, 50);

		new BendSimplifier().doLayout(g);

		assertArrayEquals(new Point[] {new Point(0, 0), new Point(100, 0), new Point(100, 100)},
				g.getEdgeWithEnds(e).toArray());
	}
}
