package com.velmetia.layout.hierarchic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.labels.MappedGraph;
import com.velmetia.layout.AbstractHierarchicLayouter;
import com.velmetia.obf.geometry.Rectangle2;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeMap;

import org.junit.jupiter.api.Test;

class AlignmentLayerWrapperTest {

	@Test
	void nodesOfALayerLineUpOnTheirAlignmentPoints() {
		MappedGraph g = new MappedGraph();
		Node r = g.createNode(), a = g.createNode(), b = g.createNode();
		g.setNodeSize(r, 40, 30);
		g.setNodeSize(a, 40, 20);
		g.setNodeSize(b, 40, 80);
		g.createEdge(r, a);
		g.createEdge(r, b);
		// half the height above the center: the alignment point is the bottom side
		NodeMap offsets = g.createNodeMap();
		offsets.setDouble(r, 15);
		offsets.setDouble(a, 10);
		offsets.setDouble(b, 40);
		g.addDataProvider(AlignmentLayerWrapper.ALIGNMENT_KEY, offsets);
		AbstractHierarchicLayouter layouter = new AbstractHierarchicLayouter();
		layouter.setDrawer(new AlignmentLayerWrapper(layouter.getDrawer()));

		layouter.doLayout(g);

		Rectangle2 rb = g.getNodeBounds(r), ab = g.getNodeBounds(a), bb = g.getNodeBounds(b);
		assertEquals(ab.getY() + ab.getHeight(), bb.getY() + bb.getHeight(), 1e-6);
		assertTrue(bb.getY() >= rb.getY() + rb.getHeight(), "the second layer lies below the first");
	}
}
