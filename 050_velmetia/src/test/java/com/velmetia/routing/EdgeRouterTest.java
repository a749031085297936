package com.velmetia.routing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.labels.Direction;
import com.velmetia.labels.EdgeLayout;
import com.velmetia.labels.MappedGraph;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.graph.EdgeMap;
import com.velmetia.obf.graph.NodeMap;
import com.velmetia.obf.routing.PortConstraintKeys;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class EdgeRouterTest {
	private final MappedGraph g = new MappedGraph();
	private final NodeMap levels = g.createNodeMap();

	private Node node(int level, double x) {
		Node n = g.createNode();
		g.setNodeSize(n, 40, 30);
		g.setNodeLocation(n, x, level * 100);
		levels.setInt(n, level);
		return n;
	}

	private NodeList[] route(boolean compact, NodeList... layers) {
		EdgeRouter router = new EdgeRouter(g, levels, g.createNodeMap(), g.createEdgeMap(), null);
		router.setCompact(compact);
		router.setSpacing(10);
		router.setMinGap(10);
		NodeList[] placed = router.layoutNodes(layers);
		router.cleanup(placed);
		router.dispose();
		return placed;
	}

	private List<Point> path(Edge e) {
		List<Point> points = new ArrayList<>();
		points.add(g.getSourcePoint(e));
		EdgeLayout layout = g.getEdgeLayout(e);
		for (int i = 0; i < layout.size(); i++) {
			points.add(layout.getPoint(i));
		}
		points.add(g.getTargetPoint(e));
		return points;
	}

	private void assertOrthogonal(Edge e) {
		List<Point> points = path(e);
		for (int i = 1; i < points.size(); i++) {
			Point a = points.get(i - 1), b = points.get(i);
			assertTrue(a.x == b.x || a.y == b.y, "segment " + a + " - " + b);
		}
	}

	/**
	 * Two edges whose runs between the layers overlap in x take distinct channels, one spacing
	 * apart, and both routes are orthogonal.
	 */
	@Test
	void crossingEdgesGetDistinctChannels() {
		Node a = node(0, 0), b = node(0, 100), c = node(1, 100), d = node(1, 0);
		Edge ac = g.createEdge(a, c), bd = g.createEdge(b, d);

		route(true, new NodeList(new Node[] { a, b }), new NodeList(new Node[] { d, c }));

		double y1 = path(ac).get(1).y, y2 = path(bd).get(1).y;
		assertNotEquals(y1, y2, 1e-9);
		assertEquals(10, Math.abs(y1 - y2), 1e-9);
		assertOrthogonal(ac);
		assertOrthogonal(bd);
	}

	/**
	 * Edges between nodes of one layer run over the layer: the outer edge on a track above the
	 * inner one it spans; each end leaves its node on the top side.
	 */
	@Test
	void nestedSameLayerEdgesGetDistinctTracks() {
		Node a = node(0, 0), b = node(0, 100), c = node(0, 200), d = node(0, 300), e = node(0, 400);
		Edge outer = g.createEdge(a, e), inner = g.createEdge(b, d);

		route(false, new NodeList(new Node[] { a, b, c, d, e }));

		assertEquals(4, path(outer).size());
		double outerY = path(outer).get(1).y, innerY = path(inner).get(1).y;
		assertTrue(outerY < innerY && innerY < 0, outerY + " " + innerY);
		assertEquals(0, g.getSourcePoint(outer).y, 1e-9);
		assertEquals(0, g.getTargetPoint(inner).y, 1e-9);
		assertOrthogonal(outer);
		assertOrthogonal(inner);
	}

	/**
	 * Two edges of one source group meet in a bus node below their source and part there: after
	 * the routes are joined again both run down to a common bend under the source, orthogonally,
	 * and the bus node is gone.
	 */
	@Test
	void edgesOfOneSourceGroupShareABus() {
		Node s = node(0, 100), t1 = node(1, 0), t2 = node(1, 200);
		Edge e1 = g.createEdge(s, t1), e2 = g.createEdge(s, t2);
		EdgeMap groups = g.createEdgeMap();
		groups.set(e1, "g");
		groups.set(e2, "g");
		g.setDataMap(PortConstraintKeys.sourceGroupIdKey, groups);
		g.setNodeLocation(t1, 0, 200);
		g.setNodeLocation(t2, 200, 200);
		EdgeRouter router = new EdgeRouter(g, levels, g.createNodeMap(), g.createEdgeMap(), null);
		router.setSpacing(10);
		router.setMinGap(10);

		int count = router.computeLevelCount(2);
		assertEquals(3, count);
		NodeList[] layers = { new NodeList(), new NodeList(), new NodeList() };
		for (Node n : g.getNodeArray()) {
			layers[levels.getInt(n)].add(n);
		}
		Node bus = layers[1].firstNode();
		g.setNodeCenter(bus, 120, 100);
		router.cleanup(router.layoutNodes(layers));
		router.finishSpecial();
		router.dispose();

		assertEquals(3, g.nodeCount());
		List<Point> shared = new ArrayList<>(path(e1));
		shared.retainAll(path(e2));
		double below = g.getNodeLayout(s).getY() + 30, above = g.getNodeLayout(t1).getY();
		assertTrue(shared.stream().anyMatch(p -> p.x == 120 && p.y > below && p.y < above), path(e1) + " " + path(e2));
		assertOrthogonal(e1);
		assertOrthogonal(e2);
	}

	/**
	 * An edge whose source side is east leaves its node on the east side, through a proxy beside
	 * the node that is gone again afterwards, and runs orthogonally down to its target.
	 */
	@Test
	void anEastEdgeLeavesTheEastSide() {
		Node s = node(0, 0), t = node(1, 200);
		Edge e = g.createEdge(s, t);
		EdgeMap sides = g.createEdgeMap();
		sides.set(e, Direction.of(Direction.EAST));
		g.setDataMap(PortConstraintKeys.spcKey, sides);

		EdgeRouter router = new EdgeRouter(g, levels, g.createNodeMap(), g.createEdgeMap(), null);
		router.setCompact(true);
		router.setSpacing(10);
		router.setMinGap(10);
		NodeList[] layers = router.layoutNodes(new NodeList[] { new NodeList(new Node[] { s }), new NodeList(new Node[] { t }) });
		// the node placer's part: the proxy the router put right of s goes there
		assertEquals(2, layers[0].size());
		g.setNodeCenter(layers[0].lastNode(), 60, 15);
		router.cleanup(layers);
		router.dispose();

		assertEquals(2, g.nodeCount());
		assertEquals(40, g.getSourcePoint(e).x, 1e-9);
		assertOrthogonal(e);
	}
}
