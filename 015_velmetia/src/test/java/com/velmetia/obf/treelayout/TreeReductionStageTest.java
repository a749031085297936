package com.velmetia.obf.treelayout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.velmetia.labels.MappedGraph;
import com.velmetia.obf.geometry.Path;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.geometry.Rectangle2;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeMap;
import com.velmetia.obf.graph.Node;

import org.junit.jupiter.api.Test;

class TreeReductionStageTest {

	/**
	 * A tree layouter refuses a cycle; behind the stage it lays out a spanning tree, and the edges
	 * left out (the one closing the cycle, the one marked as non-tree edge) come back afterwards,
	 * straightened by the stage's post-processor.
	 */
	@Test
	void aTreeLayouterLaysOutAGraphWithACycleThroughItsSpanningTree() {
		Node[] n = new Node[6];
		MappedGraph g = ARTreeLayouterTest.tree(n);
		Edge closing = g.createEdge(n[5], n[2]);
		Edge marked = g.createEdge(n[4], n[2]);
		g.setEdgeBends(closing, new Path(new Point[] { new Point(5, 5) }));
		EdgeMap nonTree = g.createEdgeMap();
		nonTree.setBool(marked, true);
		g.setDataMap(TreeReductionStage.NON_TREE_EDGES_DATA_KEY, nonTree);
		TreeReductionStage stage = new TreeReductionStage();
		stage.setCoreLayouter(new ARTreeLayouter());
		stage.setPostProcessor(stage.createPostProcessor());

		stage.doLayout(g);

		assertEquals(7, g.edgeCount());
		assertSame(n[2], closing.target());
		assertSame(n[2], marked.target());
		for (int i = 0; i < n.length; i++) {
			for (int j = i + 1; j < n.length; j++) {
				assertFalse(Rectangle2.intersects(g.getNodeBounds(n[i]), g.getNodeBounds(n[j])), i + " overlaps " + j);
			}
		}
		assertEquals(0, g.getEdgePoints(closing).length());
		assertEquals(0, g.getEdgePoints(marked).length());
	}
}
