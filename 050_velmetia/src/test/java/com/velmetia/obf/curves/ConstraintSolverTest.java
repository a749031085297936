package com.velmetia.obf.curves;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.velmetia.labels.MappedGraph;
import com.velmetia.obf.geometry.Rectangle2;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.PointList;
import com.velmetia.obf.layout.Element;
import com.velmetia.obf.layout.Layer;
import com.velmetia.obf.layout.LayerItem;
import com.velmetia.obf.layout.LayoutContext;
import com.velmetia.obf.layout.NodeInfo;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ConstraintSolverTest {
	private final MappedGraph g = new MappedGraph();
	private final Map<Node, Map<String, Object>> nodeData = new HashMap<>();
	private Layer updated;

	@SuppressWarnings("unchecked")
	private static <T> T data(Class<T> type, Map<String, Object> values) {
		InvocationHandler h = (proxy, m, args) -> m.isDefault() ? InvocationHandler.invokeDefault(proxy, m, args)
				: values.get(m.getName());
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, h);
	}

	private final LayoutContext lookup = new LayoutContext() {
		public Element getElement(Edge edge) {
			return data(Element.class, Map.of("getType", (byte) 0));
		}

		public NodeInfo getNodeInfo(Node node) {
			return data(NodeInfo.class, nodeData.get(node));
		}
	};

	private Node node(double x, double y, int type, Object extra) {
		Node n = g.createNode();
		g.setNodeSize(n, 40, 30);
		g.setNodeLocation(n, x, y);
		Map<String, Object> values = new HashMap<>();
		values.put("getType", (byte) type);
		values.put(extra instanceof Edge ? "getAnchor" : "getGroup", extra);
		nodeData.put(n, values);
		return n;
	}

	private static LayerItem segment(Node... nodes) {
		return data(LayerItem.class, Map.of("getPoints", new PointList(nodes), "getType", (byte) 0));
	}

	private void solve(LayerItem... items) {
		Layer segments = (Layer) Proxy.newProxyInstance(Layer.class.getClassLoader(), new Class<?>[] { Layer.class },
				(proxy, m, args) -> m.getName().equals("size") ? items.length : items[(Integer) args[0]]);
		GroupLayout groups = new GroupLayout() {
			public GroupInfo getGroupInfo(Object group) {
				return new GroupInfo(new Rectangle2(10, 0, 100, 200));
			}

			public void update(Layer solved) {
				updated = solved;
			}
		};
		g.addDataProvider(LayoutKeys.GROUP_LAYOUT, key -> groups);
		new ConstraintSolver().solve(g, segments, lookup, lookup);
		assertSame(segments, updated);
	}

	/**
	 * A dummy node of a long edge sits in the middle between the segments before and after it,
	 * where the edge's line from its source to its target crosses that height.
	 */
	@Test
	void dummyNodeSitsOnTheEdgeLineInTheMiddleOfItsSegment() {
		Node a = node(0, 0, 0, null), b = node(100, 100, 0, null);
		Edge e = g.createEdge(a, b);
		Node d = node(500, 500, 1, e);
		g.createEdge(a, d);
		g.createEdge(d, b);

		solve(segment(a), segment(d), segment(b));

		assertEquals(65.5, g.getY(d), 1e-9);
		assertEquals(20 + 100 * (50.5 / 100), g.getX(d), 1e-9);
	}

	/**
	 * Group border nodes go to the group's left and right bounds; nodes of a segment that overlap
	 * are pushed apart in the order of their x.
	 */
	@Test
	void groupBordersTakeTheGroupBoundsAndOverlapsArePushedApart() {
		Node r0 = node(0, 0, 0, null), r1 = node(20, 0, 0, null), r2 = node(100, 100, 0, null);
		Node left = node(0, 0, 12, "G"), right = node(0, 0, 13, "G");

		solve(segment(r1, r0), segment(right, left), segment(r2));

		assertEquals(10, g.getX(left), 1e-9);
		assertEquals(110, g.getX(right), 1e-9);
		assertEquals(65.5, g.getY(right), 1e-9);
		assertEquals(0, g.getX(r0), 1e-9);
		assertEquals(40, g.getX(r1), 1e-9);
	}

	/**
	 * Leading segments without a regular node stack one unit each just above the first segment
	 * that has one.
	 */
	@Test
	void leadingSegmentsWithoutRegularNodesSitJustAboveTheFirstRegularOne() {
		Node left = node(0, 0, 12, "G"), right = node(0, 0, 13, "G"), r = node(0, 100, 0, null);

		solve(segment(left), segment(right), segment(r));

		assertEquals(98.5, g.getY(left), 1e-9);
		assertEquals(99.5, g.getY(right), 1e-9);
	}
}
