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
		place((GraphLayoutBase) splitter.getSplitGraph().getGraph(), 120, 100, 100, 110, 80, 100);
		splitter.placeNodes();

		// the ring's box (80..120 by 100..110) is no larger than the node: the node starts at its
		// left and top; its edges leave from the ring nodes inside it
		assertEquals(new Point(100, 110), g.getCenter(c));
		assertEquals(new Point(120, 100), g.getSourcePointAbs(east));
		assertEquals(new Point(100, 110), g.getSourcePointAbs(south));
		assertEquals(new Point(120, 100), g.getTargetPointAbs(info.getReverse(east)));
	}

	@Test
	void smallNodeSitsOnTheRingsSidesAndEdgesBendAtTheRing() {
		ExtendedPlanarInformation info = new ExtendedPlanarInformation(g);
		embed(info);
		FaceSplitter splitter = new FaceSplitter();
		splitter.setGraph(info);
		splitter.setMode(FaceSplitter.MODE_RIGHT);
		splitter.setGap(8);

		splitter.layout();
		place((GraphLayoutBase) splitter.getSplitGraph().getGraph(), 110, 100, 100, 110, 90, 100);
		splitter.assignCoordinates();

		// x: the only ring node inside a horizontal side (south, x 100); y: none inside a vertical
		// side, so the middle of 100..110
		assertEquals(new Point(100, 105), g.getCenter(c));
		assertEquals(4.0, g.getWidth(c));
		assertEquals(List.of(new Point(110, 100)), g.getPoints(east).toList());
	}

	// the split graph's layout: its nodes are made in the graph's order, the neighbours' first
	// (placed where they are), then the ring nodes of the centre's edges east, south and west
	private static void place(GraphLayoutBase split, double... ring) {
		double[] xy = {200, 100, 100, 200, 0, 100, ring[0], ring[1], ring[2], ring[3], ring[4], ring[5]};
		Node[] nodes = split.getNodeArray();
		for (int i = 0; i < nodes.length; i++) {
			split.setCenter(nodes[i], xy[2 * i], xy[2 * i + 1]);
		}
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
