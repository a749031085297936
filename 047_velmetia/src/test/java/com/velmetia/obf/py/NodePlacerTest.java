package com.velmetia.obf.py;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmetia.labels.MappedGraph;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.graph.PointList;
import com.velmetia.obf.layout.Element;
import com.velmetia.obf.layout.Layer;
import com.velmetia.obf.layout.LayerItem;
import com.velmetia.obf.layout.NodeInfo;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class NodePlacerTest {

	/** A proxy of the interface whose methods give the mapped values, else null, 0 or false. */
	private static Object data(Class type, Map values) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, (p, m, args) -> {
			if (values.containsKey(m.getName())) return values.get(m.getName());
			Class r = m.getReturnType();
			if (r == boolean.class) return false;
			if (r == byte.class) return (byte) 0;
			if (r == int.class) return 0;
			if (r == double.class) return 0.0;
			return null;
		});
	}

	private static class Layers implements Layer {
		final List items = new ArrayList();

		public int size() { return items.size(); }
		public LayerItem get(int index) { return (LayerItem) items.get(index); }
		public Layer createEmpty() { return new Layers(); }
		public LayerItem insert(byte type, int index) {
			final NodeList nodes = new NodeList();
			LayerItem item = (LayerItem) data(LayerItem.class, Map.of("getPoints", nodes));
			items.add(index, item);
			return item;
		}
	}

	private final MappedGraph g = new MappedGraph();
	private final Layers layers = new Layers();
	private final Map infos = new HashMap();
	private final PlacementContext context = new PlacementContext() {
		public Element getElement(Edge e) { return (Element) data(PlacementEdgeInfo.class, Map.of()); }
		public NodeInfo getNodeInfo(Node n) { return (NodeInfo) infos.get(n); }
	};

	private Node node(int layer, double w, double h) {
		while (layers.size() <= layer) layers.insert((byte) 0, layers.size());
		Node n = g.createNode();
		g.setNodeSize(n, w, h);
		PointList points = layers.get(layer).getPoints();
		infos.put(n, data(PlacementNodeInfo.class, Map.of("getLayer", layer, "getPosition", points.size(),
				"getFixing", data(Element.class, Map.of()))));
		points.add(n);
		return n;
	}

	private void place() {
		SimplexNodePlacer placer = new SimplexNodePlacer();
		placer.assignYCoordinates(g, context, layers);
		placer.assignXCoordinates(g, context, layers, (graph, layer, data, from, to) -> 20);
	}

	@Test
	void layersStackAndNodesKeepTheirOrderAndSpacing() {
		Node a = node(0, 40, 30), b = node(1, 60, 50), c = node(1, 40, 30), d = node(2, 40, 30);
		g.createEdge(a, b);
		g.createEdge(a, c);
		g.createEdge(b, d);
		g.createEdge(c, d);
		place();
		assertEquals(15, g.getCenterY(a), 1e-6);
		assertEquals(55, g.getCenterY(b), 1e-6);
		assertEquals(55, g.getCenterY(c), 1e-6);
		assertEquals(95, g.getCenterY(d), 1e-6);
		assertTrue(g.getX(c) >= g.getX(b) + 60 + 20 - 1e-6, "spacing");
		for (Node n : new Node[] { a, d }) {
			assertTrue(g.getCenterX(n) >= g.getCenterX(b) - 1e-6 && g.getCenterX(n) <= g.getCenterX(c) + 1e-6);
		}
	}

	@Test
	void aChainOfNodesOfDifferentWidthsGetsStraightEdges() {
		Node a = node(0, 40, 30), b = node(1, 100, 30), c = node(2, 20, 30);
		g.createEdge(a, b);
		g.createEdge(b, c);
		place();
		assertEquals(g.getCenterX(a), g.getCenterX(b), 1e-6);
		assertEquals(g.getCenterX(b), g.getCenterX(c), 1e-6);
	}
}
