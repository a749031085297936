package com.velmetia.obf.labeling2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.velmetia.labels.MappedGraph;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.geometry.Rectangle2;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.graph.NodeMap;
import com.velmetia.obf.index.SiteIndex;
import com.velmetia.obf.util.ArrayWrappers;

import java.util.SortedSet;

import org.junit.jupiter.api.Test;

class LabelPlacerTest {

	private static Node node(MappedGraph g, double x, double y) {
		Node n = g.createNode();
		g.setNodeSize(n, 40, 30);
		g.setNodeLocation(n, x, y);
		return n;
	}

	private static NodeMap labelModes(MappedGraph g) {
		NodeMap modes = ArrayWrappers.newNodeMap();
		g.addDataProvider(Labeler.LABEL_MODE_KEY, modes);
		return modes;
	}

	@Test
	void rowsByPositionGiveTheLabelTheBandBetweenTheirNeighbours() {
		MappedGraph g = new MappedGraph();
		SiteIndex sites = new SiteIndex(g);
		Node c = node(g, 0, 200), a = node(g, 0, 0), b = node(g, 50, 100), d = node(g, 60, 10);
		g.createEdge(a, b);
		g.createEdge(b, c);
		labelModes(g);
		LabelPlacer placer = new LabelPlacer(10);
		placer.arrange(g, sites);
		assertEquals(0, placer.layerOf(a));
		assertEquals(0, placer.layerOf(d));
		assertEquals(1, placer.layerOf(b));
		assertEquals(2, placer.layerOf(c));
		Rectangle2 box = placer.labelBox(b, g, null);
		assertEquals(50, box.getY(), 1e-9);
		assertEquals(140, box.getHeight(), 1e-9);
		assertEquals(4, g.nodeCount());
		assertEquals(2, g.edgeCount());
	}

	@Test
	void sitesStayOutAndMarkedNodesJoinTheirNeighboursRowWithoutBoundingIt() {
		MappedGraph g = new MappedGraph();
		Node site = node(g, 0, 300);
		SiteIndex sites = new SiteIndex(g);
		Node a = node(g, 0, 0), b = node(g, 0, 100), marked = node(g, 100, 500);
		g.createEdge(b, marked);
		labelModes(g).setBool(marked, true);
		LabelPlacer placer = new LabelPlacer(10);
		placer.arrange(g, sites);
		assertEquals(-1, placer.layerOf(site));
		assertNull(placer.labelBox(site, g, null));
		assertEquals(1, placer.layerOf(marked));
		assertEquals(40, placer.labelBox(b, g, null).getY(), 1e-9);
		assertEquals(0, placer.layerOf(a));
		assertEquals(4, g.nodeCount());
		assertEquals(1, g.edgeCount());
	}

	@Test
	void segmentsRunThroughEachOffsetOfTheOtherNodes() {
		MappedGraph g = new MappedGraph();
		NodeList mapped = new NodeList(), others = new NodeList();
		mapped.add(node(g, 0, 0));
		others.add(node(g, 100, 50));
		SortedSet segments = new SegmentFinder().findSegments(g, mapped, others,
				new ViewArea.Bounds(-500, -500, 1000, 1000), new Point(0, 0), false);
		assertEquals(2, segments.size());
		Segments.Segment horizontal = (Segments.Segment) segments.first();
		assertEquals(15, horizontal.start.getY(), 1e-9);
		assertEquals(15, horizontal.end.getY(), 1e-9);
		assertEquals(-40, horizontal.start.getX(), 1e-9);
	}
}
