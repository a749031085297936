package com.velmetia.obf.treelayout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.labels.MappedGraph;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.geometry.Rectangle2;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.GraphException;
import com.velmetia.obf.graph.Node;

import org.junit.jupiter.api.Test;

class ARTreeLayouterTest {

	static MappedGraph tree(Node[] n) {
		MappedGraph g = new MappedGraph();
		for (int i = 0; i < n.length; i++) {
			n[i] = g.createNode();
			g.setNodeSize(n[i], 30, 20);
		}
		g.createEdge(n[0], n[1]);
		g.createEdge(n[0], n[2]);
		// points towards the root: the layouter directs it and turns it back afterwards
		g.createEdge(n[3], n[0]);
		g.createEdge(n[1], n[4]);
		g.createEdge(n[1], n[5]);
		return g;
	}

	@Test
	void nodesDoNotOverlapAndEdgesRunOrthogonally() {
		Node[] n = new Node[6];
		MappedGraph g = tree(n);
		Edge back = n[3].firstOutEdge();

		new ARTreeLayouter().doLayout(g);

		for (int i = 0; i < n.length; i++) {
			for (int j = i + 1; j < n.length; j++) {
				assertFalse(Rectangle2.intersects(g.getNodeBounds(n[i]), g.getNodeBounds(n[j])), i + " overlaps " + j);
			}
		}
		assertTrue(back.source() == n[3] && back.target() == n[0]);
		for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
			Point[] p = g.getEdgeWithEnds(ec.edge()).toArray();
			for (int i = 1; i < p.length; i++) {
				Point a = p[i - 1], b = p[i];
				assertTrue(Math.abs(a.x - b.x) < 1e-6 || Math.abs(a.y - b.y) < 1e-6, "diagonal segment of " + ec.edge());
			}
		}
	}

	@Test
	void refusesAGraphWithACycle() {
		Node[] n = new Node[6];
		MappedGraph g = tree(n);
		g.createEdge(n[5], n[2]);
		ARTreeLayouter layouter = new ARTreeLayouter();
		assertFalse(layouter.canLayout(g));
		assertThrows(GraphException.class, () -> layouter.doLayout(g));
	}

	/**
	 * A subtree root placed above its children and narrower than them is centred over them, so
	 * its children stay clear of the neighbouring subtree.
	 */
	@Test
	void childrenOfARootPlacedAboveThemDoNotOverlapTheNeighbours() {
		MappedGraph g = new MappedGraph();
		Node[] n = new Node[7];
		for (int i = 0; i < n.length; i++) {
			n[i] = g.createNode();
			g.setNodeSize(n[i], i == 1 ? 80 : i == 2 ? 10 : 30, 20);
		}
		g.createEdge(n[0], n[1]);
		g.createEdge(n[0], n[2]);
		g.createEdge(n[1], n[3]);
		g.createEdge(n[1], n[4]);
		g.createEdge(n[2], n[5]);
		g.createEdge(n[2], n[6]);
		ARTreeLayouter layouter = new ARTreeLayouter();
		layouter.setRootPlacement(ARTreeLayouter.PLACEMENT_TOP);

		layouter.doLayout(g);

		for (int i = 0; i < n.length; i++) {
			for (int j = i + 1; j < n.length; j++) {
				assertFalse(Rectangle2.intersects(g.getNodeBounds(n[i]), g.getNodeBounds(n[j])), i + " overlaps " + j);
			}
		}
	}
}
