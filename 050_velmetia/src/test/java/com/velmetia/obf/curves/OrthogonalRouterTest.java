package com.velmetia.obf.curves;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velmetia.labels.Direction;
import com.velmetia.labels.EdgeLayout;
import com.velmetia.labels.MappedGraph;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.PathList;
import com.velmetia.obf.graph.PointList;
import com.velmetia.obf.layout.Element;
import com.velmetia.obf.layout.Layer;
import com.velmetia.obf.layout.LayerItem;
import com.velmetia.obf.layout.LayoutContext;
import com.velmetia.obf.layout.NodeInfo;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class OrthogonalRouterTest {
	private final MappedGraph g = new MappedGraph();
	private final Map<Edge, Direction[]> flags = new HashMap<>();

	@SuppressWarnings("unchecked")
	private static <T> T data(Class<T> type, Map<String, Object> values) {
		InvocationHandler h = (proxy, m, args) -> m.isDefault() ? InvocationHandler.invokeDefault(proxy, m, args)
				: values.get(m.getName());
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, h);
	}

	private final LayoutContext context = new LayoutContext() {
		public Element getElement(Edge edge) {
			Direction[] f = flags.getOrDefault(edge, new Direction[2]);
			Map<String, Object> values = new HashMap<>();
			values.put("getStart", f[0]);
			values.put("getEnd", f[1]);
			values.put("isReversed", false);
			return data(Element.class, values);
		}

		public NodeInfo getNodeInfo(Node node) {
			return data(NodeInfo.class, Map.of("getType", (byte) 0, "sameLayerEdgeCount", 0));
		}
	};

	private Node node(double x, double y) {
		Node n = g.createNode();
		g.setNodeSize(n, 40, 30);
		g.setNodeLocation(n, x, y);
		return n;
	}

	private static LayerItem item(Node... nodes) {
		return data(LayerItem.class, Map.of("getPoints", new PointList(nodes)));
	}

	private static Layer layers(LayerItem... items) {
		InvocationHandler h = (proxy, m, args) -> m.getName().equals("size") ? items.length : items[(Integer) args[0]];
		return (Layer) Proxy.newProxyInstance(Layer.class.getClassLoader(), new Class<?>[] { Layer.class }, h);
	}

	private void route(EdgeRouter loops, Layer layers) {
		OrthogonalRouter router = new OrthogonalRouter();
		router.setPreprocessor(() -> {
		});
		router.setConstraints(loops);
		router.route(g, layers, context, null);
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

	/**
	 * A loop from the north to the east side: the router spreads its ends on the tracks the loop
	 * router keeps, which then leaves the north middle, runs around the north-east corner one
	 * padding out and comes back in to the east middle.
	 */
	@Test
	void loopRunsAroundTheCornerBetweenItsSides() {
		Node a = node(100, 100);
		Edge loop = g.createEdge(a, a);
		flags.put(loop, new Direction[] { Direction.of(Direction.NORTH), Direction.of(Direction.EAST) });
		EdgeRouter loops = new EdgeRouter();
		loops.routeEdges(g);
		loops.placeRoutes(g, context);
		route(loops, layers(item(a)));
		EdgeGroups groups = new EdgeGroups(new PathList(new Object[] { a }));
		loops.layoutEdges(g, groups, context);
		loops.restoreAllEdges(g);
		loops.offsetPoints(g, groups, context);

		assertEquals(List.of(new Point(120, 100), new Point(120, 85), new Point(155, 85), new Point(155, 115),
				new Point(140, 115)), path(loop));
		assertEquals(100, g.getX(a));
	}

	/**
	 * Incoming edges take the north side in the order of their sources in the layer above, the
	 * end gaps half the port distance; a lone outgoing edge leaves the south middle.
	 */
	@Test
	void incomingPortsFollowTheOrderOfTheirSources() {
		Node a = node(0, 0), b = node(100, 0), c = node(50, 100);
		Edge ac = g.createEdge(a, c), bc = g.createEdge(b, c);
		route(new EdgeRouter(), layers(item(b, a), item(c)));

		assertEquals(new Point(80, 100), g.getTargetPoint(ac));
		assertEquals(new Point(60, 100), g.getTargetPoint(bc));
		assertEquals(new Point(20, 30), g.getSourcePoint(ac));
	}
}
