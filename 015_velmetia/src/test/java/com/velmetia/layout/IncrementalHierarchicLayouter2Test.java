package com.velmetia.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.LayoutKeys;
import com.velmetia.labels.MappedGraph;
import com.velmetia.layout2.Accumulator;
import com.velmetia.layout2.Callback;
import com.velmetia.layout2.LayoutListener;
import com.velmetia.layout2.LayoutOptions;
import com.velmetia.layout2.SortKey;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.geometry.Rectangle2;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeMap;
import com.velmetia.obf.labels.NodeGroupKeys;

import org.junit.jupiter.api.Test;

class IncrementalHierarchicLayouter2Test {

	private static MappedGraph graph(Node[] n) {
		MappedGraph g = new MappedGraph();
		for (int i = 0; i < n.length; i++) {
			n[i] = g.createNode();
			g.setNodeSize(n[i], 60, 30);
		}
		return g;
	}

	@Test
	void layersTheGraphWithEdgesDownAndBendsWhereLongEdgesPass() {
		Node[] n = new Node[5];
		MappedGraph g = graph(n);
		Edge[] e = { g.createEdge(n[0], n[1]), g.createEdge(n[0], n[2]), g.createEdge(n[1], n[3]),
				g.createEdge(n[2], n[3]), g.createEdge(n[0], n[3]), g.createEdge(n[3], n[4]) };

		new IncrementalHierarchicLayouter2().doLayout(g);

		for (int i = 0; i < n.length; i++) {
			for (int j = i + 1; j < n.length; j++) {
				assertFalse(Rectangle2.intersects(g.getNodeBounds(n[i]), g.getNodeBounds(n[j])), i + " overlaps " + j);
			}
		}
		for (int i = 0; i < e.length; i++) {
			assertTrue(g.getCenterY(e[i].source()) < g.getCenterY(e[i].target()), "edge " + i + " points down");
		}
		// n0 -> n3 passes the layer of n1 and n2: one bend there
		Point[] path = g.getEdgeWithEnds(e[4]).toArray();
		assertEquals(3, path.length);
		assertEquals(g.getCenterY(n[1]), path[1].y, 1e-6);
	}

	/**
	 * Fixed lanes are numbered before resizable ones, and with grouping data on the graph the
	 * lanes stand side by side in that order.
	 */
	@Test
	void fixedLanesComeFirstAndLanesStandSideBySide() {
		Node[] n = new Node[6];
		MappedGraph g = graph(n);
		g.createEdge(n[0], n[1]);
		g.createEdge(n[2], n[3]);
		g.createEdge(n[4], n[5]);
		g.createEdge(n[0], n[5]);
		SortKey a = new SortKey("a"), b = new SortKey("b"), c = new SortKey("c");
		a.setResizable(false);
		c.setResizable(false);
		SortKey[] laneOf = { b, b, c, c, a, a };
		NodeMap lanes = g.createNodeMap();
		for (int i = 0; i < n.length; i++) {
			lanes.set(n[i], laneOf[i]);
		}
		g.addDataProvider(LayoutKeys.SWIMLANE_DESCRIPTOR_KEY, lanes);
		g.addDataProvider(NodeGroupKeys.NODE_GROUP_KEY, g.createNodeMap());

		new IncrementalHierarchicLayouter2().doLayout(g);

		assertEquals(Integer.valueOf(0), a.getKey());
		assertEquals(Integer.valueOf(1), c.getKey());
		assertEquals(Integer.valueOf(2), b.getKey());
		double rightOfA = Math.max(g.getNodeX(n[4]) + 60, g.getNodeX(n[5]) + 60);
		double leftOfC = Math.min(g.getNodeX(n[2]), g.getNodeX(n[3]));
		double rightOfC = Math.max(g.getNodeX(n[2]) + 60, g.getNodeX(n[3]) + 60);
		double leftOfB = Math.min(g.getNodeX(n[0]), g.getNodeX(n[1]));
		assertTrue(rightOfA < leftOfC && rightOfC < leftOfB);
	}

	/**
	 * The third case strategy (the split strategy's mode 1) puts a node as low as its successors
	 * allow: a source with an edge into the last layer goes to the layer above it; getStrategy
	 * gives the strategy back through the policy's layerer.
	 */
	@Test
	void caseThreeStrategyPutsASourceJustAboveItsSuccessor() {
		Node[] n = new Node[4];
		MappedGraph g = graph(n);
		g.createEdge(n[0], n[1]);
		g.createEdge(n[1], n[2]);
		g.createEdge(n[3], n[2]);
		IncrementalHierarchicLayouter2 layouter = new IncrementalHierarchicLayouter2();
		layouter.applyStrategy(IncrementalHierarchicLayouter2.STRATEGY_CASE_THREE);

		layouter.doLayout(g);

		assertEquals(IncrementalHierarchicLayouter2.STRATEGY_CASE_THREE, layouter.getStrategy());
		assertEquals(g.getCenterY(n[1]), g.getCenterY(n[3]), 1e-6);
		assertTrue(g.getCenterY(n[0]) < g.getCenterY(n[3]));
	}

	/**
	 * A listener that the caller sets on the context after a run without one stays there after
	 * the next run.
	 */
	@Test
	void aListenerSetAfterARunWithoutOneIsKept() {
		Node[] n = new Node[2];
		MappedGraph g = graph(n);
		g.createEdge(n[0], n[1]);
		IncrementalHierarchicLayouter2 layouter = new IncrementalHierarchicLayouter2();
		layouter.doLayout(g);
		LayoutListener listener = new LayoutListener() {
			public void beforeLayout(GraphLayoutBase graph, Accumulator acc, LayoutOptions options, Callback callback) {
			}

			public void afterLayout(GraphLayoutBase graph, Accumulator acc, LayoutOptions options, Callback callback) {
			}
		};
		layouter.getContext().setLayoutListener(listener);

		layouter.doLayout(g);

		assertSame(listener, layouter.getContext().getLayoutListener());
	}
}
