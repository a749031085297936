package com.velmetia.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.labels.LayoutKeys;
import com.velmetia.labels.MappedGraph;
import com.velmetia.obf.geometry.Rectangle2;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeMap;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeMap;

import org.junit.jupiter.api.Test;

class IncrementalHierarchicLayouterTest {

	/**
	 * A group's contents are laid out first; the group node takes their bounds and its contents
	 * move with it, and an edge from outside into the group points down to its end inside.
	 */
	@Test
	void groupNodesHoldTheirLaidOutContents() {
		MappedGraph g = new MappedGraph();
		Node group = g.createNode(), a = g.createNode(), b = g.createNode(), c = g.createNode(),
				outside = g.createNode();
		Node[] all = { group, a, b, c, outside };
		NodeMap ids = g.createNodeMap(), parents = g.createNodeMap(), groups = g.createNodeMap();
		for (int i = 0; i < all.length; i++) {
			g.setNodeSize(all[i], 60, 30);
			ids.set(all[i], "n" + i);
		}
		parents.set(a, "n0");
		parents.set(b, "n0");
		parents.set(c, "n0");
		groups.setBool(group, true);
		g.addDataProvider(LayoutKeys.NODE_ID_KEY, ids);
		g.addDataProvider(LayoutKeys.PARENT_ID_KEY, parents);
		g.addDataProvider(LayoutKeys.GROUP_NODE_KEY, groups);
		g.createEdge(a, b);
		g.createEdge(a, c);
		g.createEdge(outside, a);

		new IncrementalHierarchicLayouter().doLayout(g);

		Rectangle2 box = g.getNodeBounds(group);
		assertTrue(box.width > 2 * 60, "the group took the size of its contents: " + box);
		for (Node inner : new Node[] { a, b, c }) {
			Rectangle2 r = g.getNodeBounds(inner);
			assertTrue(box.x <= r.x && r.x + r.width <= box.x + box.width && box.y <= r.y
					&& r.y + r.height <= box.y + box.height, "inside the group: " + r + " in " + box);
		}
		assertFalse(Rectangle2.intersects(g.getNodeBounds(b), g.getNodeBounds(c)));
		assertFalse(Rectangle2.intersects(box, g.getNodeBounds(outside)));
		assertTrue(g.getCenterY(outside) < g.getCenterY(a));
		assertTrue(g.getCenterY(a) < g.getCenterY(b));
	}

	/**
	 * An incremental layout records the order of the nodes in their layers in the memento that is
	 * set; with the sequencing flag set, the next layout keeps that order though its edges would
	 * have the layers ordered the other way.
	 */
	@Test
	void theSequencingFlagKeepsTheOrderTheMementoRecorded() {
		MappedGraph g = new MappedGraph();
		Node x = g.createNode(), y = g.createNode(), b = g.createNode(), c = g.createNode();
		for (Node n : new Node[] { x, y, b, c }) {
			g.setNodeSize(n, 60, 30);
		}
		Edge xb = g.createEdge(x, b), yc = g.createEdge(y, c);
		IncrementalHierarchicLayouter layouter = new IncrementalHierarchicLayouter();
		layouter.setLayoutMode(AbstractHierarchicLayouter.LAYOUT_MODE_INCREMENTAL);
		MementoSupport memento = layouter.getMementoSupport();
		memento.setMemento(memento.createMemento());
		layouter.doLayout(g);
		boolean xLeft = g.getCenterX(x) < g.getCenterX(y);
		assertEquals(xLeft, g.getCenterX(b) < g.getCenterX(c), "no crossing");
		g.removeEdge(xb);
		g.removeEdge(yc);
		g.createEdge(x, c);
		g.createEdge(y, b);

		memento.setFlag((byte) 2, true);
		layouter.doLayout(g);
		assertEquals(xLeft, g.getCenterX(x) < g.getCenterX(y));
		assertEquals(xLeft, g.getCenterX(b) < g.getCenterX(c), "the recorded order");

		memento.setFlag((byte) 2, false);
		layouter.doLayout(g);
		assertEquals(g.getCenterX(x) < g.getCenterX(y), g.getCenterX(c) < g.getCenterX(b), "ordered afresh");
	}

	/**
	 * A layout refused because only the source group keys are bound leaves the graph's data as
	 * it found it.
	 */
	@Test
	void aRefusedLayoutLeavesTheGraphsDataAsItWas() {
		MappedGraph g = new MappedGraph();
		g.createEdge(g.createNode(), g.createNode());
		EdgeMap sourceGroups = g.createEdgeMap();
		g.addDataProvider(LayoutKeys.SOURCE_GROUP_KEY, sourceGroups);
		IncrementalHierarchicLayouter layouter = new IncrementalHierarchicLayouter();
		layouter.setLayoutMode(AbstractHierarchicLayouter.LAYOUT_MODE_INCREMENTAL);

		assertThrows(IllegalStateException.class, () -> layouter.doLayout(g));

		assertSame(sourceGroups, g.getDataProvider(LayoutKeys.SOURCE_GROUP_KEY));
		assertNull(g.getDataProvider(LayoutKeys.SOURCE_PORT_STYLE_KEY));
		assertNull(g.getDataProvider(AbstractHierarchicLayouter.NODE_ROLE_KEY));
	}
}
