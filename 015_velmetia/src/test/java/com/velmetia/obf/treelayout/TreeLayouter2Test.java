package com.velmetia.obf.treelayout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.labels.MappedGraph;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.geometry.Rectangle2;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.Node;

import org.junit.jupiter.api.Test;

class TreeLayouter2Test {

	@Test
	void placesEachLevelBelowTheOneAboveWithoutOverlaps() {
		MappedGraph g = new MappedGraph();
		Node[] n = new Node[7];
		for (int i = 0; i < n.length; i++) {
			n[i] = g.createNode();
			g.setNodeSize(n[i], 30 + 10 * i, 20);
		}
		g.createEdge(n[0], n[1]);
		g.createEdge(n[0], n[2]);
		g.createEdge(n[0], n[3]);
		g.createEdge(n[1], n[4]);
		g.createEdge(n[1], n[5]);
		// points towards the root: it is reversed for the layout and turned back afterwards
		g.createEdge(n[6], n[3]);

		new TreeLayouter2().doLayout(g);

		int[] level = { 0, 1, 1, 1, 2, 2, 2 };
		for (int i = 0; i < n.length; i++) {
			for (int j = i + 1; j < n.length; j++) {
				assertFalse(Rectangle2.intersects(g.getNodeBounds(n[i]), g.getNodeBounds(n[j])), i + " overlaps " + j);
				if (level[i] == level[j]) {
					assertEquals(g.getY(n[i]), g.getY(n[j]), 1e-6, i + " and " + j + " share a level");
				} else if (level[i] < level[j]) {
					assertTrue(g.getY(n[i]) + 20 <= g.getY(n[j]), i + " above " + j);
				}
			}
		}
		assertTrue(n[6].firstOutEdge().target() == n[3]);
		for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
			Point[] p = g.getEdgeWithEnds(ec.edge()).toArray();
			for (int i = 1; i < p.length; i++) {
				assertTrue(Math.abs(p[i - 1].x - p[i].x) < 1e-6 || Math.abs(p[i - 1].y - p[i].y) < 1e-6,
						"diagonal segment of " + ec.edge());
			}
		}
	}
}
