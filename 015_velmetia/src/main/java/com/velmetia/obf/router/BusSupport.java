package com.velmetia.obf.router;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.EdgeMap;
import com.velmetia.obf.graph.ListCell;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeMap;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Comparator;
import java.util.List;

/**
 * The data the bus router works on and its small geometric helpers.
 */
class BusSupport {

	private BusSupport() {
	}

	/**
	 * The layout graph, a node map for the router's data at request nodes, and the buses.
	 */
	static class Context {
		private final GraphLayoutBase graph;
		private final NodeMap nodeMap;
		private final List buses;

		Context(GraphLayoutBase graph, List buses) {
			this(graph, graph.createNodeMap(), buses);
		}

		Context(GraphLayoutBase graph, NodeMap nodeMap, List buses) {
			this.graph = graph;
			this.nodeMap = nodeMap;
			this.buses = buses;
		}

		GraphLayoutBase getLayoutGraph() {
			return graph;
		}

		NodeMap getNodeMap() {
			return nodeMap;
		}

		List getBuses() {
			return buses;
		}
	}

	/**
	 * A connection from an end node to one of the bus lines: its path holds the candidate edges
	 * from the request nodes, the main (chosen) edge first.
	 */
	static class Bus {
		private final Node endNode;
		private final int order;
		private final boolean fixed;
		private final EdgeList path = new EdgeList();
		private Point anchor;

		Bus(Node endNode, int order, boolean fixed) {
			this.endNode = endNode;
			this.order = order;
			this.fixed = fixed;
		}

		Node getEndNode() {
			return endNode;
		}

		int getOrder() {
			return order;
		}

		boolean isFixed() {
			return fixed;
		}

		EdgeList getEdgePath() {
			return path;
		}

		/**
		 * Adds the edge to the path; its cell is the edge's route.
		 */
		ListCell routeFor(Edge edge) {
			return path.addLast(edge);
		}

		void sortPath(Comparator comparator) {
			path.sort(comparator);
		}

		/**
		 * The route's edge is gone: its cell leaves the path, so the next one may become the main
		 * edge.
		 */
		void setRoute(ListCell route) {
			path.removeCell(route);
		}

		Edge getMainEdge() {
			return path.first();
		}

		/**
		 * The path's edges after the main edge.
		 */
		EdgeCursor getTailEdges() {
			EdgeList tail = new EdgeList(path.edges());
			if (!tail.isEmpty()) {
				tail.removeFirst();
			}
			return tail.edges();
		}

		EdgeCursor getCandidates() {
			return path.edges();
		}

		void setAnchor(Point anchor) {
			this.anchor = anchor;
		}
	}

	static int compareDoubles(double a, double b) {
		return Double.compare(a, b);
	}

	/**
	 * The point rounded to whole units, so that points of the same place compare equal.
	 */
	static Point snap(Point p) {
		return new Point(Math.rint(p.x), Math.rint(p.y));
	}

	/**
	 * The position of the point along a horizontal (x) or vertical (y) bus.
	 */
	static double distance(Point p, boolean horizontal) {
		return horizontal ? p.x : p.y;
	}

	/**
	 * The center of the common part of two ranges, or null if they have none; closed counts
	 * touching borders as common.
	 */
	static Point2D intersect(Rectangle2D a, Rectangle2D b, boolean closed) {
		double x0 = Math.max(a.getMinX(), b.getMinX());
		double x1 = Math.min(a.getMaxX(), b.getMaxX());
		double y0 = Math.max(a.getMinY(), b.getMinY());
		double y1 = Math.min(a.getMaxY(), b.getMaxY());
		boolean common = closed ? x0 <= x1 && y0 <= y1 : x0 < x1 && y0 < y1;
		return common ? new Point2D.Double((x0 + x1) / 2, (y0 + y1) / 2) : null;
	}

	/**
	 * Marks the edges of the list in the map.
	 */
	static void apply(EdgeMap mask, EdgeList edges) {
		for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
			mask.setBool(ec.edge(), true);
		}
	}
}
