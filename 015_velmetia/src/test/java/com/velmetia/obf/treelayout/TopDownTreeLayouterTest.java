package com.velmetia.obf.treelayout;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.labels.MappedGraph;
import com.velmetia.obf.geometry.Rectangle2;
import com.velmetia.obf.graph.Node;

import org.junit.jupiter.api.Test;

class TopDownTreeLayouterTest {

	@Test
	void childrenAlternateSidesBelowTheirParentWithoutOverlaps() {
		MappedGraph g = new MappedGraph();
		Node[] n = new Node[7];
		for (int i = 0; i < n.length; i++) {
			n[i] = g.createNode();
			g.setNodeSize(n[i], 20 + 10 * i, 90 - 10 * i);
		}
		int[] parent = { -1, 0, 0, 0, 1, 1, 1 };
		for (int i = 1; i < n.length; i++) {
			g.createEdge(n[parent[i]], n[i]);
		}
		// as the tree layouter sets it up
		TopDownTreeLayouter placer = new TopDownTreeLayouter();
		placer.setAlternating(false);
		TreeLayouter2 layouter = new TreeLayouter2();
		layouter.setDefaultNodeLayouter(placer);
		layouter.doLayout(g);
		for (int i = 0; i < n.length; i++) {
			for (int j = i + 1; j < n.length; j++) {
				assertFalse(Rectangle2.intersects(g.getNodeBounds(n[i]), g.getNodeBounds(n[j])), i + " overlaps " + j);
			}
			if (i > 0) {
				Node p = n[parent[i]];
				assertTrue(g.getY(p) + g.getHeight(p) < g.getY(n[i]), parent[i] + " above " + i);
			}
		}
		// the children take turns left and right of the line below the parent's center, the third one under the
		// first one's subtree
		double port = g.getX(n[0]) + g.getWidth(n[0]) / 2;
		assertTrue(g.getX(n[1]) + g.getWidth(n[1]) < port && g.getX(n[2]) > port
				&& g.getX(n[3]) + g.getWidth(n[3]) < port);
		assertTrue(g.getY(n[3]) > g.getY(n[4]) + g.getHeight(n[4]));
	}
}
