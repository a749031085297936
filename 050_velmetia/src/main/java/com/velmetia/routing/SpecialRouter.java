package com.velmetia.routing;

import com.velmetia.labels.EdgeLayout;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.graph.AttributeMap;
import com.velmetia.obf.graph.Chain;
import com.velmetia.obf.graph.DataMap;
import com.velmetia.obf.graph.DataProvider;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.ListCell;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Bundles the edges that share a source or target group. assign puts a layer of bus nodes after a
 * layer whose out-edges have source groups, and one before a layer whose in-edges have target
 * groups: the edges of one node and group meet in one bus node, every other edge crossing the
 * gap passes through a node of its own. The channel router places the bus nodes on its channel
 * lines; route joins each edge's pieces again into one path and removes the bus nodes.
 */
class SpecialRouter {
	private GraphLayoutBase graph;
	private AttributeMap levelIndex;
	private DataMap sourceGroups;
	private DataMap targetGroups;
	private Set sourceGroupLayers = new HashSet();
	private Set targetGroupLayers = new HashSet();
	private Map groupOf = new HashMap();
	// original edge -> its pieces from source to target; the original edge is one of them
	private Map pieces = new HashMap();
	private Set inserted = new HashSet();
	// the inserted layers (lists compare by identity)
	private Set sourceBusLayers = new HashSet();
	private Set targetBusLayers = new HashSet();

	SpecialRouter(GraphLayoutBase graph, AttributeMap levelIndex, Chain chain, AttributeMap twinMap,
			DataMap sourceGroups, DataMap targetGroups, DataMap sideAMap, DataMap sideBMap) {
		this.graph = graph;
		this.levelIndex = levelIndex;
		this.sourceGroups = sourceGroups;
		this.targetGroups = targetGroups;
	}

	/**
	 * The bundles read none of the side data.
	 */
	void configure(AttributeMap borderMap, DataProvider portOffsets, DataMap portData, DataProvider portExtras) {
	}

	/**
	 * Inserts the bus layers into the chain of layers and numbers the nodes' levels anew.
	 */
	void assign(Chain layers) {
		for (ListCell cell = layers.head(); cell != null && cell.next() != null; cell = cell.next()) {
			NodeList layer = (NodeList) cell.getInfo();
			NodeList next = (NodeList) cell.next().getInfo();
			Set nextNodes = new HashSet(next);
			List crossing = new ArrayList();
			boolean sourceBus = false;
			boolean targetBus = false;
			for (ListCell nodeCell = layer.head(); nodeCell != null; nodeCell = nodeCell.next()) {
				for (Edge edge = ((Node) nodeCell.getInfo()).firstOutEdge(); edge != null; edge = edge
						.nextOutEdge()) {
					if (nextNodes.contains(edge.target())) {
						crossing.add(edge);
						sourceBus |= sourceGroups.get(edge) != null;
						targetBus |= targetGroups.get(edge) != null;
					}
				}
			}
			if (!sourceBus && !targetBus) {
				continue;
			}
			NodeList sourceLayer = sourceBus ? new NodeList() : null;
			NodeList targetLayer = targetBus ? new NodeList() : null;
			Map buses = new HashMap();
			for (Object o : crossing) {
				Edge edge = (Edge) o;
				List chain = new ArrayList();
				chain.add(edge.source());
				if (sourceBus) {
					chain.add(busNode(buses, sourceLayer, edge.source(), sourceGroups.get(edge), "source"));
				}
				if (targetBus) {
					chain.add(busNode(buses, targetLayer, edge.target(), targetGroups.get(edge), "target"));
				}
				chain.add(edge.target());
				split(edge, chain);
			}
			if (sourceBus) {
				cell = layers.insertAfter(sourceLayer, cell);
				sourceBusLayers.add(sourceLayer);
			}
			if (targetBus) {
				cell = layers.insertAfter(targetLayer, cell);
				targetBusLayers.add(targetLayer);
			}
		}
		int level = 0;
		for (ListCell cell = layers.head(); cell != null; cell = cell.next(), level++) {
			NodeList layer = (NodeList) cell.getInfo();
			if (sourceBusLayers.contains(layer)) {
				sourceGroupLayers.add(Integer.valueOf(level));
			} else if (targetBusLayers.contains(layer)) {
				targetGroupLayers.add(Integer.valueOf(level));
			}
			for (ListCell nodeCell = layer.head(); nodeCell != null; nodeCell = nodeCell.next()) {
				levelIndex.setInt(nodeCell.getInfo(), level);
			}
		}
	}

	/**
	 * Orders each bus layer by the places of the bus nodes' neighbours in the layers before and
	 * after, so the bundles cross as little as the edges they carry.
	 */
	void routeLayers(Chain layers) {
		Map place = new HashMap();
		for (ListCell cell = layers.head(); cell != null; cell = cell.next()) {
			int index = 0;
			for (ListCell nodeCell = ((NodeList) cell.getInfo()).head(); nodeCell != null; nodeCell = nodeCell
					.next()) {
				place.put(nodeCell.getInfo(), Double.valueOf(index++));
			}
		}
		for (ListCell cell = layers.head(); cell != null; cell = cell.next()) {
			NodeList layer = (NodeList) cell.getInfo();
			if (layer.isEmpty() || !inserted.contains(layer.head().getInfo())) {
				continue;
			}
			Map weight = new HashMap();
			for (ListCell nodeCell = layer.head(); nodeCell != null; nodeCell = nodeCell.next()) {
				Node node = (Node) nodeCell.getInfo();
				double sum = 0.0;
				int count = 0;
				for (Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge(), count++) {
					sum += ((Double) place.getOrDefault(edge.source(), Double.valueOf(0.0))).doubleValue();
				}
				for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge(), count++) {
					sum += ((Double) place.getOrDefault(edge.target(), Double.valueOf(0.0))).doubleValue();
				}
				weight.put(node, Double.valueOf(count > 0 ? sum / count : 0.0));
			}
			layer.sort((a, b) -> Double.compare(((Double) weight.get(a)).doubleValue(),
					((Double) weight.get(b)).doubleValue()));
		}
	}

	Set getSourceGroupLayers() {
		return sourceGroupLayers;
	}

	Set getTargetGroupLayers() {
		return targetGroupLayers;
	}

	/**
	 * The group a bus node gathers, null for a node an edge only passes through.
	 */
	Object getGroupOf(Node node) {
		return groupOf.get(node);
	}

	boolean isActive() {
		return !pieces.isEmpty();
	}

	/**
	 * Joins each split edge again: its path runs along its pieces and through the centres of the
	 * bus nodes it met, turning at right angles; then the bus nodes are removed.
	 */
	void route() {
		for (Object o : pieces.entrySet()) {
			Map.Entry entry = (Map.Entry) o;
			Edge edge = (Edge) entry.getKey();
			List parts = (List) entry.getValue();
			List points = new ArrayList();
			for (int i = 0; i < parts.size(); i++) {
				Edge part = (Edge) parts.get(i);
				// a bus node with one edge in and one out is passed through like any other
				if (i > 0 && groupOf.containsKey(part.source()) && part.source().degree() != 2) {
					points.add(graph.getNodeCenter(part.source()));
				}
				if (i > 0) {
					points.add(snap(graph.getSourcePointAbs(part), part.source()));
				}
				EdgeLayout layout = graph.getEdgeLayout(part);
				for (int p = 0; p < layout.size(); p++) {
					Point point = layout.getPoint(p);
					points.add(i > 0 ? snap(point, part.source()) : point);
				}
				if (i < parts.size() - 1) {
					points.add(snap(graph.getTargetPointAbs(part), part.target()));
				}
			}
			Point source = graph.getSourcePointAbs((Edge) parts.get(0));
			Point target = graph.getTargetPointAbs((Edge) parts.get(parts.size() - 1));
			graph.changeEdge(edge, ((Edge) parts.get(0)).source(), ((Edge) parts.get(parts.size() - 1)).target());
			graph.setSourcePointAbs(edge, source);
			graph.setTargetPointAbs(edge, target);
			EdgeLayout layout = graph.getEdgeLayout(edge);
			layout.clearPoints();
			Point last = source;
			for (Object p : points) {
				Point point = (Point) p;
				if (point.x != last.x && point.y != last.y) {
					layout.addPoint(last.x, point.y);
				}
				if (!point.equals(last)) {
					layout.addPoint(point.x, point.y);
				}
				last = point;
			}
		}
		for (Object node : inserted) {
			if (graph.contains((Node) node)) {
				graph.removeNode((Node) node);
			}
		}
		pieces.clear();
		inserted.clear();
		groupOf.clear();
	}

	/**
	 * Joins what is still split; the routes are kept.
	 */
	void release() {
		if (isActive()) {
			route();
		}
		graph = null;
	}

	/**
	 * The bus node of the node and group in this layer, or, without a group, a new node for the
	 * edge alone.
	 */
	private Node busNode(Map buses, NodeList layer, Node node, Object group, String side) {
		Object key = group == null ? null : Arrays.asList(node, group, side);
		Node bus = key == null ? null : (Node) buses.get(key);
		if (bus == null) {
			bus = graph.createNode();
			graph.setSize(bus, 1.0, 1.0);
			inserted.add(bus);
			layer.add(bus);
			if (key != null) {
				buses.put(key, bus);
				groupOf.put(bus, key);
			}
		}
		return bus;
	}

	/**
	 * Routes the edge along the chain of nodes: the pieces into and out of a shared bus node are
	 * made once; the edge itself becomes the first piece of its own.
	 */
	private void split(Edge edge, List chain) {
		List parts = new ArrayList();
		Edge own = null;
		for (int i = 0; i + 1 < chain.size(); i++) {
			Node from = (Node) chain.get(i);
			Node to = (Node) chain.get(i + 1);
			boolean shared = (i == 0 && isBus(to, "source")) || (i + 2 == chain.size() && isBus(from, "target"));
			Edge part = shared ? existing(from, to) : null;
			if (part == null) {
				if (!shared && own == null) {
					own = edge;
					graph.changeEdge(edge, from, to);
					part = edge;
				} else {
					part = graph.createEdge(from, to);
				}
			}
			parts.add(part);
		}
		if (own == null) {
			// every piece is shared: the edge is taken out and joined again by route
			graph.removeEdge(edge);
		}
		pieces.put(edge, parts);
	}

	/**
	 * A point on or in an inserted node (its ports and the bends at them) is its centre.
	 */
	private Point snap(Point point, Node node) {
		if (!inserted.contains(node)) {
			return point;
		}
		Point center = graph.getNodeCenter(node);
		boolean inside = Math.abs(point.x - center.x) <= graph.getNodeWidth(node) * 0.5
				&& Math.abs(point.y - center.y) <= graph.getNodeHeight(node) * 0.5;
		return inside ? center : point;
	}

	private boolean isBus(Node node, String side) {
		List key = (List) groupOf.get(node);
		return key != null && side.equals(key.get(2));
	}

	private static Edge existing(Node from, Node to) {
		for (Edge e = from.firstOutEdge(); e != null; e = e.nextOutEdge()) {
			if (e.target() == to) {
				return e;
			}
		}
		return null;
	}
}
