package com.velmetia.layout.orthogonal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.MappedGraph;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.planar.ExtendedPlanarInformation;
import com.velmetia.obf.planar.FaceCursor;
import com.velmetia.obf.planar.Layouter;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class NodeSplitterTest {

	// a node with three neighbours east, south and west; every edge with its reverse
	private final MappedGraph g = new MappedGraph();
	private final Node c = node(100, 100);
	private final Edge east = g.createEdge(c, node(200, 100));
	private final Edge south = g.createEdge(c, node(100, 200));
	private final Edge west = g.createEdge(c, node(0, 100));

	@Test
	void theLargeNodeBecomesARingFaceAndCoversItsRing() {
		ExtendedPlanarInformation info = new ExtendedPlanarInformation(g);
		embed(info);
		FaceSplitter splitter = new FaceSplitter();
		splitter.setGraph(info);
		splitter.setMode(FaceSplitter.MODE_LEFT);
		splitter.setGap(8);

		splitter.layout();

		// three ring nodes and one for each neighbour; the ring's face holds its three edges
		GraphLayoutBase split = (GraphLayoutBase) splitter.getSplitGraph().getGraph();
		assertEquals(6, split.nodeCount());
		List<Integer> sizes = new ArrayList<>();
		for (FaceCursor fc = splitter.getSplitGraph().faces(); fc.ok(); fc.next()) {
			sizes.add(fc.face().edges().size());
		}
		sizes.sort(null);
		assertEquals(List.of(3, 9), sizes);

		// the split graph's layout: ring nodes at x 90, 100, 110 and y 90, 95, 100
		int i = 0;
		for (NodeCursor nc = split.nodes(); nc.ok(); nc.next()) {
			if (nc.node().degree() > 2) {
				split.setCenter(nc.node(), 90 + 10 * i, 90 + 5 * i);
				i++;
			}
		}
		splitter.assignCoordinates();

		// the ring's box 90..110 by 90..100 and a quarter gap on each side
		assertEquals(new Point(88, 88), g.getLocation(c));
		assertEquals(24.0, g.getWidth(c));
		assertEquals(14.0, g.getHeight(c));
	}

	@Test
	void fixedSizeNodeTakesItsEdgesAtItsRingNodes() {
		g.setSize(c, 40, 20);
		g.setCenter(c, 100, 100);
		Layouter info = new Layouter(g);
		embed(info);
		OrthogonalRingLayouter splitter = new OrthogonalRingLayouter();
		splitter.setGraph(info);
		splitter.setMode(OrthogonalRingLayouter.MODE_FIXED_SIZE);

		splitter.layout();
		// the split graph's layout: its nodes are made in the graph's order, the neighbours' first,
		// then the ring nodes of the centre's edges east, south and west
		GraphLayoutBase split = (GraphLayoutBase) splitter.getSplitGraph().getGraph();
		double[][] centers = {{200, 100}, {100, 200}, {0, 100}, {120, 100}, {100, 110}, {80, 100}};
		Node[] nodes = split.getNodeArray();
		for (int i = 0; i < nodes.length; i++) {
			split.setCenter(nodes[i], centers[i][0], centers[i][1]);
		}
		splitter.placeNodes();

		// the ring's box is 40 by 10: the node keeps its size within it from the left and top
		assertEquals(new Point(100, 110), g.getCenter(c));
		assertEquals(new Point(120, 100), g.getSourcePointAbs(east));
		assertEquals(new Point(100, 110), g.getSourcePointAbs(south));
		assertEquals(new Point(120, 100), g.getTargetPointAbs(info.getReverse(east)));
	}

	private Node node(double x, double y) {
		Node v = g.createNode();
		g.setCenter(v, x, y);
		return v;
	}

	private void embed(ExtendedPlanarInformation info) {
		for (Edge e : new Edge[] {east, south, west}) {
			Edge r = g.createEdge(e.target(), e.source());
			info.setReverse(e, r);
			info.markAsInsertedEdge(r);
		}
		info.calcFaces();
		info.setOuterFace(info.getFace(east));
	}
}
