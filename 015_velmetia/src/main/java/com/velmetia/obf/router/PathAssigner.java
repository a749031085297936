package com.velmetia.obf.router;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.MappedGraph;
import com.velmetia.obf.geometry.Path;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Gives the bus edges their paths along the routed bus.
 */
class PathAssigner {

	private PathAssigner() {
	}

	/**
	 * Each movable edge of the bus takes the way from its source to its target through the
	 * routed paths (the edges from the bus dummies: to the bus nodes, along the bus lines, between
	 * the lines); a dummy lying on a line's segment joins it there. Returns the edges that find no
	 * way. The occupied segments are taken as already part of the routed paths.
	 */
	static EdgeList assignPorts(BusRouter2.Bus bus, EdgeList paths, Collection occupied) {
		GraphLayoutBase graph = bus.getGraph();
		Map links = new HashMap();
		List dummies = new ArrayList();
		for (EdgeCursor ec = paths.edges(); ec.ok(); ec.next()) {
			Edge f = ec.edge();
			Point[] p = graph.getPath(f).getPoints();
			link(links, f.source(), f.target(), p);
			for (int i = 0; i < 2; i++) {
				Node v = i == 0 ? f.source() : f.target();
				if (!bus.containsNode(v) && !dummies.contains(v)) {
					dummies.add(v);
				}
			}
		}
		for (EdgeCursor ec = paths.edges(); ec.ok(); ec.next()) {
			Edge f = ec.edge();
			Point[] p = graph.getPath(f).getPoints();
			if (bus.containsNode(f.source()) || bus.containsNode(f.target()) || p.length != 2) {
				continue;
			}
			Line line = new Line(p[0], p[1]);
			for (int i = 0; i < dummies.size(); i++) {
				Node d = (Node) dummies.get(i);
				Point c = graph.getCenter(d);
				if (d != f.source() && d != f.target() && line.distanceTo(c) < BusRouter2.EPSILON) {
					link(links, f.source(), d, new Point[] {p[0], c});
					link(links, d, f.target(), new Point[] {c, p[1]});
				}
			}
		}
		EdgeList invalid = new EdgeList();
		for (EdgeCursor ec = bus.getMovableEdges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			List points = way(bus, links, e.source(), e.target());
			if (points == null) {
				invalid.add(e);
			} else {
				graph.setPath(e, new Path(points));
			}
		}
		return invalid;
	}

	private static void link(Map links, Node a, Node b, Point[] points) {
		links(links, a).add(new Object[] {b, points});
		links(links, b).add(new Object[] {a, BusRouter2.reversePath(points)});
	}

	private static List links(Map links, Node v) {
		List list = (List) links.get(v);
		if (list == null) {
			list = new ArrayList();
			links.put(v, list);
		}
		return list;
	}

	/**
	 * The points of the way with the fewest links from source to target that passes no other bus
	 * node, or null.
	 */
	private static List way(BusRouter2.Bus bus, Map links, Node source, Node target) {
		Map from = new HashMap();
		from.put(source, null);
		LinkedList queue = new LinkedList(Collections.singleton(source));
		while (!queue.isEmpty() && !from.containsKey(target)) {
			Node v = (Node) queue.removeFirst();
			List list = links(links, v);
			for (int i = 0; i < list.size(); i++) {
				Object[] l = (Object[]) list.get(i);
				Node w = (Node) l[0];
				if (!from.containsKey(w) && (w == target || !bus.containsNode(w))) {
					from.put(w, new Object[] {v, l[1]});
					queue.add(w);
				}
			}
		}
		if (!from.containsKey(target) || source == target) {
			return null;
		}
		LinkedList points = new LinkedList();
		for (Object[] step = (Object[]) from.get(target); step != null; step = (Object[]) from.get(step[0])) {
			Point[] p = (Point[]) step[1];
			for (int i = p.length - 1; i >= 0; i--) {
				if (points.isEmpty() || !points.getFirst().equals(p[i])) {
					points.addFirst(p[i]);
				}
			}
		}
		return points;
	}

	/**
	 * The graph of the fixed paths: a node at each of their points, an edge along each of their
	 * segments; finish splits the segments at the points lying on them, so that paths running
	 * along each other share their nodes.
	 */
	static class PathGrid {
		private final MappedGraph grid = new MappedGraph();
		private final Map nodes = new HashMap();

		void addPath(Point[] points) {
			for (int i = 1; i < points.length; i++) {
				Node a = node(points[i - 1]);
				Node b = node(points[i]);
				if (a != b && a.getEdgeTo(b) == null && b.getEdgeTo(a) == null) {
					grid.createEdge(a, b);
				}
			}
		}

		private Node node(Point p) {
			Node v = (Node) nodes.get(p);
			if (v == null) {
				v = grid.createNode();
				grid.setSize(v, 0, 0);
				grid.setCenter(v, p.x, p.y);
				nodes.put(p, v);
			}
			return v;
		}

		void finish() {
			for (Object[] split = split(); split != null; split = split()) {
				Edge e = (Edge) split[0];
				grid.removeEdge(e);
				addPath(new Point[] {grid.getCenter(e.source()), grid.getCenter((Node) split[1]), grid.getCenter(e.target())});
			}
		}

		/**
		 * An edge and a node lying on its segment, or null.
		 */
		private Object[] split() {
			for (EdgeCursor ec = grid.edges(); ec.ok(); ec.next()) {
				Edge e = ec.edge();
				Line line = new Line(grid.getCenter(e.source()), grid.getCenter(e.target()));
				for (NodeCursor nc = grid.nodes(); nc.ok(); nc.next()) {
					Node v = nc.node();
					if (v != e.source() && v != e.target() && line.distanceTo(grid.getCenter(v)) < BusRouter2.EPSILON) {
						return new Object[] {e, v};
					}
				}
			}
			return null;
		}

		/**
		 * The horizontal (or vertical) straight runs of the paths, each from a node with no
		 * neighbour before it on the line.
		 */
		List getSegments(boolean horizontal) {
			List result = new ArrayList();
			for (NodeCursor nc = grid.nodes(); nc.ok(); nc.next()) {
				Node v = nc.node();
				boolean first = true;
				for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
					Point p = grid.getCenter(v);
					Point q = grid.getCenter(ec.edge().opposite(v));
					first &= horizontal ? !(BusRouter2.almostEqual(p.y, q.y) && q.x < p.x) : !(BusRouter2.almostEqual(p.x, q.x) && q.y < p.y);
				}
				BusRouter2.Run run = BusRouter2.Run.create(grid, v, horizontal);
				if (first && !run.getEdges().isEmpty()) {
					result.add(run);
				}
			}
			return result;
		}

		GraphLayoutBase grid() {
			return grid;
		}
	}
}
