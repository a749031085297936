package com.velmetia.obf.router;

import com.velmetia.labels.AbstractLayouter;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.geometry.Path;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.graph.DataProvider;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.layout.PortConstraintList;
import com.velmetia.obf.layout.PortConstraints;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.TreeSet;

/**
 * Routes the edges of a whole graph as orthogonal polylines that keep clear of the node boxes: a
 * shortest path (length plus a cost per bend) through the grid of lines at a distance from the
 * node sides and through the ports. An edge end uses the ports of its node's PortConstraintList
 * (PortConstraintList.PORT_KEY) while they have room, otherwise the middle of any node side. Mode
 * 0 routes all edges, mode 2 (backbone mode) only those marked under SUBSET_KEY or under the edge
 * key set (setEdgeKey); edges with a
 * PortConstraints.BUS_KEY order go first by it, an edge routed later crossing an earlier one.
 */
public class OrthogonalEdgeRouter extends AbstractLayouter {

	public static boolean flag;

	/** Data: in backbone mode, true for the edges to route. */
	public static final String SUBSET_KEY = "OrthogonalEdgeRouter.SUBSET";

	private static final double SPACE = 10.0;
	/** The cost of a bend, in units of length. */
	private static final double BEND_COST = 20.0;
	/** Unit steps of the directions east, south, west, north (the sides 4, 2, 8, 1). */
	private static final int[] DX = {1, 0, -1, 0};
	private static final int[] DY = {0, 1, 0, -1};
	private static final int[] SIDES = {PortConstraints.EAST, PortConstraints.SOUTH, PortConstraints.WEST, PortConstraints.NORTH};

	private byte mode;
	private Object edgeKey;
	/** The distance of the grid lines from the node sides. */
	protected double space = SPACE;
	private boolean preprocessing = true;
	/** The edge subsets read from the graphs, by key, until removed. */
	private final Map providers = new HashMap();

	public void setMode(byte mode) {
		this.mode = mode;
	}

	public void setEdgeKey(Object edgeKey) {
		this.edgeKey = edgeKey;
	}

	/**
	 * On, the edges to route first lose their bends and ports, so an edge that finds no way
	 * stays a straight line between the node centers; off, it keeps its old path.
	 */
	public void setPreprocessing(boolean preprocessing) {
		this.preprocessing = preprocessing;
	}

	/**
	 * Forgets the edge subset read under the key, so the next run reads it from the graph again.
	 */
	public void removeDataProvider(Object key) {
		providers.remove(key);
	}

	public boolean canLayout(GraphLayoutBase graph) {
		return true;
	}

	public void doLayout(GraphLayoutBase graph) {
		DataProvider subset = null;
		if (mode == 2) {
			subset = (DataProvider) providers.get(SUBSET_KEY);
			if (subset == null) {
				subset = graph.getDataMap(SUBSET_KEY);
				providers.put(SUBSET_KEY, subset);
			}
		}
		DataProvider marked = edgeKey == null ? null : graph.getDataMap(edgeKey);
		List edges = new ArrayList();
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			if (e.source() != e.target() && (mode != 2 || subset != null && subset.getBool(e) || marked != null && marked.getBool(e))) {
				edges.add(e);
			}
		}
		final DataProvider order = graph.getDataMap(PortConstraints.BUS_KEY);
		if (order != null) {
			edges.sort(new Comparator() {
				public int compare(Object a, Object b) {
					return Integer.compare(order.getInt(a), order.getInt(b));
				}
			});
		}
		DataProvider portData = graph.getDataMap(PortConstraintList.PORT_KEY);
		Map used = new HashMap();
		for (int i = 0; i < edges.size(); i++) {
			Edge e = (Edge) edges.get(i);
			if (preprocessing) {
				graph.setPath(e, new Path(new Point[] {graph.getNodeCenter(e.source()), graph.getNodeCenter(e.target())}));
			}
			route(graph, e, space, ports(graph, e.source(), portData, used), ports(graph, e.target(), portData, used), used);
		}
	}

	/**
	 * The ports of the node that still have room: {x, y, direction, list, index} each.
	 */
	private static List ports(GraphLayoutBase graph, Node v, DataProvider portData, Map used) {
		List result = new ArrayList();
		Object data = portData == null ? null : portData.get(v);
		double cx = graph.getCenterX(v);
		double cy = graph.getCenterY(v);
		if (data instanceof PortConstraintList) {
			PortConstraintList list = (PortConstraintList) data;
			for (int i = 0; i < list.size(); i++) {
				Integer uses = (Integer) used.get(Arrays.asList(list, Integer.valueOf(i)));
				if (uses == null || uses.intValue() < list.getCapacity(i)) {
					PortConstraints p = list.get(i);
					result.add(new Object[] {cx + p.getDx(), cy + p.getDy(), direction(p.getSide()), list, Integer.valueOf(i)});
				}
			}
		}
		if (result.isEmpty()) {
			double w = graph.getWidth(v) / 2;
			double h = graph.getHeight(v) / 2;
			for (int d = 0; d < 4; d++) {
				result.add(new Object[] {cx + DX[d] * w, cy + DY[d] * h, Integer.valueOf(d), null, null});
			}
		}
		return result;
	}

	private static Integer direction(int side) {
		for (int d = 0; d < 4; d++) {
			if (SIDES[d] == side) {
				return Integer.valueOf(d);
			}
		}
		throw new IllegalArgumentException("side " + side);
	}

	/**
	 * Finds the cheapest way from a source port, leaving in its direction, to a target port,
	 * entering against its direction, and sets it as the edge's path.
	 */
	private static void route(GraphLayoutBase graph, Edge e, double space, List sources, List targets, Map used) {
		List boxes = new ArrayList();
		TreeSet xSet = new TreeSet();
		TreeSet ySet = new TreeSet();
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			Node v = nc.node();
			double[] b = {graph.getX(v), graph.getY(v), graph.getX(v) + graph.getWidth(v), graph.getY(v) + graph.getHeight(v)};
			if (v != e.source() && v != e.target()) {
				boxes.add(b);
			}
			xSet.addAll(Arrays.asList(b[0] - space, b[2] + space, graph.getCenterX(v)));
			ySet.addAll(Arrays.asList(b[1] - space, b[3] + space, graph.getCenterY(v)));
		}
		List ends = new ArrayList(sources);
		ends.addAll(targets);
		for (int i = 0; i < ends.size(); i++) {
			xSet.add(((Object[]) ends.get(i))[0]);
			ySet.add(((Object[]) ends.get(i))[1]);
		}
		double[] xs = toArray(xSet);
		double[] ys = toArray(ySet);
		int states = xs.length * ys.length * 4;
		double[] cost = new double[states];
		int[] from = new int[states];
		Arrays.fill(cost, Double.MAX_VALUE);
		PriorityQueue queue = new PriorityQueue(new Comparator() {
			public int compare(Object a, Object b) {
				return Double.compare(((double[]) a)[0], ((double[]) b)[0]);
			}
		});
		for (int i = 0; i < sources.size(); i++) {
			Object[] p = (Object[]) sources.get(i);
			int s = state(xs, ys, p);
			cost[s] = 0;
			from[s] = -1 - i;
			queue.add(new double[] {0, s});
		}
		Map goals = new HashMap();
		for (int i = 0; i < targets.size(); i++) {
			Object[] p = (Object[]) targets.get(i);
			int g = state(xs, ys, new Object[] {p[0], p[1], Integer.valueOf((((Integer) p[2]).intValue() + 2) % 4)});
			goals.put(Integer.valueOf(g), p);
		}
		while (!queue.isEmpty()) {
			double[] top = (double[]) queue.poll();
			int s = (int) top[1];
			if (top[0] > cost[s]) {
				continue;
			}
			Object[] goal = (Object[]) goals.get(Integer.valueOf(s));
			if (goal != null) {
				setPath(graph, e, xs, ys, from, s, sources, goal, used);
				return;
			}
			int d = s % 4;
			int xi = s / 4 / ys.length;
			int yi = s / 4 % ys.length;
			for (int nd = 0; nd < 4; nd++) {
				int nx = xi + DX[nd];
				int ny = yi + DY[nd];
				// no turning back, and the first step leaves the port in its direction
				if (nd == (d + 2) % 4 || from[s] < 0 && nd != d || nx < 0 || ny < 0 || nx >= xs.length || ny >= ys.length
						|| blocked(boxes, (xs[xi] + xs[nx]) / 2, (ys[yi] + ys[ny]) / 2) || blocked(boxes, xs[nx], ys[ny])) {
					continue;
				}
				int n = (nx * ys.length + ny) * 4 + nd;
				double c = cost[s] + Math.abs(xs[nx] - xs[xi]) + Math.abs(ys[ny] - ys[yi]) + (nd != d ? BEND_COST : 0);
				if (c < cost[n]) {
					cost[n] = c;
					from[n] = s;
					queue.add(new double[] {c, n});
				}
			}
		}
	}

	private static void setPath(GraphLayoutBase graph, Edge e, double[] xs, double[] ys, int[] from, int s, List sources, Object[] goal, Map used) {
		List points = new ArrayList();
		int last = -1;
		for (int t = s; t >= 0; t = from[t]) {
			// a point where the direction changes, and the two ends
			if (last < 0 || from[t] < 0 || t % 4 != last % 4) {
				points.add(0, new Point(xs[t / 4 / ys.length], ys[t / 4 % ys.length]));
			}
			last = t;
			if (from[t] < 0) {
				use(used, (Object[]) sources.get(-1 - from[t]));
			}
		}
		use(used, goal);
		if (points.size() == 1) {
			points.add(points.get(0));
		}
		graph.setPath(e, new Path(points));
	}

	private static void use(Map used, Object[] port) {
		if (port[3] != null) {
			List key = Arrays.asList(port[3], port[4]);
			Integer uses = (Integer) used.get(key);
			used.put(key, Integer.valueOf(uses == null ? 1 : uses.intValue() + 1));
		}
	}

	private static int state(double[] xs, double[] ys, Object[] port) {
		int xi = Arrays.binarySearch(xs, ((Double) port[0]).doubleValue());
		int yi = Arrays.binarySearch(ys, ((Double) port[1]).doubleValue());
		return (xi * ys.length + yi) * 4 + ((Integer) port[2]).intValue();
	}

	private static boolean blocked(List boxes, double x, double y) {
		for (int i = 0; i < boxes.size(); i++) {
			double[] b = (double[]) boxes.get(i);
			if (x > b[0] && x < b[2] && y > b[1] && y < b[3]) {
				return true;
			}
		}
		return false;
	}

	private static double[] toArray(TreeSet set) {
		double[] a = new double[set.size()];
		int i = 0;
		for (Object o : set) {
			a[i++] = ((Double) o).doubleValue();
		}
		return a;
	}
}
