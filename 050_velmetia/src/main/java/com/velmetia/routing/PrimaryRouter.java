package com.velmetia.routing;

import com.velmetia.labels.EdgeLayout;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.graph.AttributeMap;
import com.velmetia.obf.graph.Chain;
import com.velmetia.obf.graph.DataMap;
import com.velmetia.obf.graph.DataProvider;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.ListCell;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.graph.PathList;
import com.velmetia.obf.geometry.Point;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Routes the edges between two nodes of one layer. routePorts takes them out of the graph and
 * gives each end a port on the north side: the left end's trailing list, the right end's leading
 * list. Nested edges get distinct tracks above the layer, an outer edge above each edge it spans;
 * an edge between neighbours in the layer runs straight from the left node's east side to the
 * right node's west side. placeLayers puts the edges back with their bends.
 */
class PrimaryRouter {
	private GraphLayoutBase graph;
	private AttributeMap levelIndex;
	private PathList edges = new PathList();
	private Map ports = new HashMap();
	private Map tracks = new HashMap();
	private Map layerTracks = new HashMap();
	private Map layerOf = new HashMap();
	private boolean strictOrder;
	private double spacing = 20.0;
	private double minGap;

	/**
	 * Ports of a node for its same-layer edges. counts holds the tracks its north leading and
	 * trailing lists reach (the south lists stay 0); factors the straight edges at its east (0)
	 * and west (1) side.
	 */
	static class SidePorts extends EdgeRouter.NodePorts {
		int[] counts = new int[4];
		double[] factors = new double[2];

		SidePorts(double x, double y, double width, double height) {
			super(x, y, width, height);
		}
	}

	PrimaryRouter(GraphLayoutBase graph, AttributeMap portKinds, AttributeMap levelIndex, Chain chain,
			AttributeMap twinMap, DataMap edgeFilter, DataMap sideAMap, DataMap sideBMap) {
		this.graph = graph;
		this.levelIndex = levelIndex;
	}

	void setStrictOrder(boolean strict) {
		strictOrder = strict;
	}

	void setSpacing(double spacing) {
		this.spacing = spacing;
	}

	void setMinGap(double minGap) {
		this.minGap = minGap;
	}

	/**
	 * The same-layer routes read none of the side data.
	 */
	void configure(AttributeMap borderMap, DataProvider portOffsets, DataMap portData, DataProvider portExtras) {
	}

	/**
	 * The number of levels the nodes use, at least levels.
	 */
	int computeLevelCount(int levels) {
		for (NodeCursor nc = graph.nodeCursor(); nc.valid(); nc.next()) {
			levels = Math.max(levels, levelIndex.getInt(nc.node()) + 1);
		}
		return levels;
	}

	/**
	 * Takes the same-layer edges out and gives their ends ports and tracks by the order in the
	 * layers.
	 */
	void routePorts(Chain layers) {
		for (ListCell layerCell = layers.head(); layerCell != null; layerCell = layerCell.next()) {
			NodeList layer = (NodeList) layerCell.getInfo();
			Map position = new HashMap();
			int index = 0;
			for (ListCell cell = layer.head(); cell != null; cell = cell.next()) {
				position.put(cell.getInfo(), Integer.valueOf(index++));
			}
			List found = new ArrayList();
			for (ListCell cell = layer.head(); cell != null; cell = cell.next()) {
				for (Edge edge = ((Node) cell.getInfo()).firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
					if (edge.source() != edge.target() && position.containsKey(edge.target())) {
						found.add(edge);
					}
				}
			}
			if (found.isEmpty()) {
				continue;
			}
			// shorter spans first, so an edge's track lies above those of the edges it spans
			found.sort(Comparator.comparingInt(e -> span((Edge) e, position)));
			List placed = new ArrayList();
			int layerCount = 0;
			for (Object o : found) {
				Edge edge = (Edge) o;
				graph.removeEdge(edge);
				edges.add(edge);
				layerOf.put(edge, layer);
				Node left = left(edge, position);
				Node right = edge.opposite(left);
				if (span(edge, position) == 1) {
					portsOf(left).getCenterSide(1).edges.add(edge);
					portsOf(right).getCenterSide(3).edges.add(edge);
					portsOf(left).factors[0]++;
					portsOf(right).factors[1]++;
					continue;
				}
				int track = 0;
				int from = pos(left, position);
				int to = pos(right, position);
				for (Object p : placed) {
					Edge other = (Edge) p;
					Node otherLeft = left(other, position);
					if (pos(otherLeft, position) < to && from < pos(other.opposite(otherLeft), position)) {
						track = Math.max(track, ((Integer) tracks.get(other)).intValue() + 1);
					}
				}
				placed.add(edge);
				tracks.put(edge, Integer.valueOf(track));
				layerCount = Math.max(layerCount, track + 1);
				// trailing lists fill from the far corner: the innermost edge first keeps its
				// port nearest the other end
				SidePorts leftPorts = portsOf(left);
				SidePorts rightPorts = portsOf(right);
				leftPorts.getTrailingSide(0).edges.add(edge);
				rightPorts.getLeadingSide(0).edges.add(edge);
				leftPorts.counts[1] = Math.max(leftPorts.counts[1], track + 1);
				rightPorts.counts[0] = Math.max(rightPorts.counts[0], track + 1);
			}
			layerTracks.put(layer, Integer.valueOf(layerCount));
		}
		if (strictOrder) {
			// the ports keep the order of the edges at their nodes, not the order of the tracks
			for (Object o : ports.values()) {
				SidePorts sidePorts = (SidePorts) o;
				for (int i = 0; i < sidePorts.sides.length; i++) {
					sidePorts.sides[i].edges.sort(Comparator.comparingInt(e -> ((Edge) e).index()));
				}
			}
		}
	}

	/**
	 * Routes the same-layer edges of the given layers at the nodes' present places.
	 */
	void routeEdges(Chain layers) {
		routePorts(layers);
		for (Object o : ports.keySet()) {
			Node node = (Node) o;
			SidePorts sidePorts = (SidePorts) ports.get(node);
			sidePorts.update(graph.getNodeLayout(node));
			for (int side = 0; side < 4; side++) {
				placePorts(node, sidePorts, side);
			}
		}
		Chain infos = new Chain();
		for (ListCell cell = layers.head(); cell != null; cell = cell.next()) {
			infos.add(new EdgeRouter.LayerInfo((NodeList) cell.getInfo()));
		}
		prepareLayers(infos);
		updatePorts();
		placeLayers(infos);
	}

	boolean hasPorts(Node node) {
		return ports.containsKey(node);
	}

	EdgeRouter.NodePorts getPorts(Node node) {
		return (SidePorts) ports.get(node);
	}

	/**
	 * Spreads the ports of each list of the node evenly along its side, when the channel router
	 * has not placed them.
	 */
	void preparePorts(Node node, SidePorts sidePorts) {
		sidePorts.update(graph.getNodeLayout(node));
		for (int i = 0; i < sidePorts.sides.length; i++) {
			sidePorts.sides[i].setDistances(minGap, spacing);
		}
	}

	/**
	 * Keeps room above each layer for its tracks.
	 */
	void prepareLayers(Chain layers) {
		for (ListCell cell = layers.head(); cell != null; cell = cell.next()) {
			EdgeRouter.LayerInfo info = (EdgeRouter.LayerInfo) cell.getInfo();
			Integer count = (Integer) layerTracks.get(info.nodes);
			if (count != null && count.intValue() > 0) {
				info.topExtra = Math.max(info.topExtra, minGap + count.intValue() * spacing);
			}
		}
	}

	/**
	 * Puts the edges taken out back into the graph; their ports stay where they were set.
	 */
	void updatePorts() {
		for (ListCell cell = edges.head(); cell != null; cell = cell.next()) {
			Edge edge = (Edge) cell.getInfo();
			if (!graph.contains(edge)) {
				graph.reInsertEdge(edge);
			}
		}
	}

	/**
	 * Bends each same-layer edge at its track: minGap above the layer's highest node for track 0,
	 * spacing higher for each next track. A straight edge between neighbours bends half way when
	 * its ends differ in y.
	 */
	void placeLayers(Chain layers) {
		for (ListCell cell = layers.head(); cell != null; cell = cell.next()) {
			NodeList layer = ((EdgeRouter.LayerInfo) cell.getInfo()).nodes;
			double top = Double.MAX_VALUE;
			for (ListCell nodeCell = layer.head(); nodeCell != null; nodeCell = nodeCell.next()) {
				top = Math.min(top, graph.getNodeLayout(nodeCell.getInfo()).getY());
			}
			for (ListCell edgeCell = edges.head(); edgeCell != null; edgeCell = edgeCell.next()) {
				Edge edge = (Edge) edgeCell.getInfo();
				if (layerOf.get(edge) != layer || !graph.contains(edge)) {
					continue;
				}
				Point source = graph.getSourcePointAbs(edge);
				Point target = graph.getTargetPointAbs(edge);
				EdgeLayout path = graph.getEdgeLayout(edge);
				path.clearPoints();
				Integer track = (Integer) tracks.get(edge);
				if (track != null) {
					double y = top - minGap - track.intValue() * spacing;
					path.addPoint(source.x, y);
					path.addPoint(target.x, y);
				} else if (source.y != target.y) {
					double x = (source.x + target.x) * 0.5;
					path.addPoint(x, source.y);
					path.addPoint(x, target.y);
				}
			}
		}
	}

	PathList getEdges() {
		return edges;
	}

	/**
	 * Puts the edges taken out back; the routes found stay.
	 */
	void release() {
		updatePorts();
	}

	void dispose() {
		release();
		ports.clear();
		tracks.clear();
		layerTracks.clear();
		layerOf.clear();
		graph = null;
	}

	private void placePorts(Node node, SidePorts sidePorts, int side) {
		EdgeRouter.PortSide[] lists = { sidePorts.getLeadingSide(side), sidePorts.getCenterSide(side),
				sidePorts.getTrailingSide(side) };
		double length = sidePorts.getSideLength(side);
		for (EdgeRouter.PortSide list : lists) {
			int count = list.edges.size();
			if (count == 0) {
				continue;
			}
			// a list takes the half of the side next to its corner, the centre list the middle
			double step = length / (2.0 * count + 2.0);
			list.step = step;
			list.setStart(list == lists[1] ? (length - step * (count - 1)) * 0.5 : step);
			for (ListCell cell = list.edges.head(); cell != null; cell = cell.next()) {
				Edge edge = (Edge) cell.getInfo();
				Point port = list.toPoint(list.nextPosition(), 0.0);
				if (!graph.contains(edge)) {
					graph.reInsertEdge(edge);
				}
				if (edge.source() == node) {
					graph.setSourcePointAbs(edge, port);
				} else {
					graph.setTargetPointAbs(edge, port);
				}
				graph.removeEdge(edge);
			}
		}
	}

	private SidePorts portsOf(Node node) {
		SidePorts sidePorts = (SidePorts) ports.get(node);
		if (sidePorts == null) {
			sidePorts = new SidePorts(graph.getNodeLayout(node).getX(), graph.getNodeLayout(node).getY(),
					graph.getNodeLayout(node).getWidth(), graph.getNodeLayout(node).getHeight());
			ports.put(node, sidePorts);
		}
		return sidePorts;
	}

	private static int pos(Node node, Map position) {
		return ((Integer) position.get(node)).intValue();
	}

	private static Node left(Edge edge, Map position) {
		return pos(edge.source(), position) < pos(edge.target(), position) ? edge.source() : edge.target();
	}

	private static int span(Edge edge, Map position) {
		return Math.abs(pos(edge.source(), position) - pos(edge.target(), position));
	}
}
