package com.velmetia.obf.partition;

import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * The edge weights of the cut partitioner: the betweenness of an edge, the number of shortest
 * paths between the nodes of a cluster that pass through it (edges taken in both directions). In
 * the pivot and random modes only the paths from a sample of about the square root of the
 * cluster's nodes are counted (every k-th node, or nodes drawn at random), scaled to the whole
 * cluster. The depth is how far from a cut edge the local mode looks.
 */
class EdgeBundler {

	private int mode = CutPartitioner.MODE_DEFAULT;
	private int depth = 2;
	private boolean tracking;
	private final Random random = new Random(0);

	void setMode(int mode) {
		this.mode = mode;
	}

	void setDepth(int depth) {
		this.depth = depth;
	}

	/**
	 * The distance from a cut edge up to which the local mode takes nodes into its region.
	 */
	int getCount() {
		return depth;
	}

	void setTracking(boolean tracking) {
		this.tracking = tracking;
	}

	/**
	 * Stores the betweenness of the edges between the cluster's nodes in the weights.
	 */
	void collectWeights(Graph graph, NodeList cluster, DataMap2 weights) {
		List<Node> members = new ArrayList<Node>();
		for (NodeCursor nc = cluster.nodes(); nc.ok(); nc.next()) {
			members.add(nc.node());
		}
		accumulate(members, weights);
	}

	/**
	 * Stores in the marks the betweenness of the edges between those nodes of the list that the
	 * distances mark (a positive distance) as within the region.
	 */
	void collectRegion(Graph graph, NodeList region, DataMap2 distances, DataMap2 marks) {
		List<Node> members = new ArrayList<Node>();
		for (NodeCursor nc = region.nodes(); nc.ok(); nc.next()) {
			if (distances.getInt(nc.node()) > 0 && !members.contains(nc.node())) {
				members.add(nc.node());
			}
		}
		accumulate(members, marks);
	}

	private void accumulate(List<Node> members, DataMap2 out) {
		Set<Node> inside = new HashSet<Node>(members);
		for (Node v : members) {
			for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
				if (inside.contains(ec.edge().opposite(v))) {
					out.setDouble(ec.edge(), 0);
				}
			}
		}
		List<Node> sources = members;
		if (mode != CutPartitioner.MODE_DEFAULT && mode != CutPartitioner.MODE_LOCAL && members.size() > 3) {
			int count = (int) Math.ceil(Math.sqrt(members.size()));
			sources = new ArrayList<Node>();
			if (mode == CutPartitioner.MODE_RANDOM) {
				List<Node> pool = new ArrayList<Node>(members);
				for (int i = 0; i < count; i++) {
					sources.add(pool.remove(random.nextInt(pool.size())));
				}
			} else {
				int step = members.size() / count;
				for (int i = 0; i < count; i++) {
					sources.add(members.get(i * step));
				}
			}
		}
		double scale = (double) members.size() / sources.size();
		for (Node s : sources) {
			// Brandes' method: count the shortest paths from s, then hand the dependencies back
			// from the farthest nodes to the edges on the way
			Map<Node, Integer> dist = new HashMap<Node, Integer>();
			Map<Node, Double> paths = new HashMap<Node, Double>();
			Map<Node, List<Edge>> before = new HashMap<Node, List<Edge>>();
			List<Node> order = new ArrayList<Node>();
			ArrayDeque<Node> queue = new ArrayDeque<Node>();
			dist.put(s, 0);
			paths.put(s, 1.0);
			queue.add(s);
			while (!queue.isEmpty()) {
				Node v = queue.poll();
				order.add(v);
				for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
					Edge e = ec.edge();
					Node w = e.opposite(v);
					if (w == v || !inside.contains(w)) {
						continue;
					}
					if (!dist.containsKey(w)) {
						dist.put(w, dist.get(v) + 1);
						paths.put(w, 0.0);
						before.put(w, new ArrayList<Edge>());
						queue.add(w);
					}
					if (dist.get(w) == dist.get(v) + 1) {
						paths.put(w, paths.get(w) + paths.get(v));
						before.get(w).add(e);
					}
				}
			}
			Map<Node, Double> dependency = new HashMap<Node, Double>();
			for (int i = order.size() - 1; i > 0; i--) {
				Node w = order.get(i);
				double dw = dependency.containsKey(w) ? dependency.get(w) : 0;
				for (Edge e : before.get(w)) {
					Node v = e.opposite(w);
					double c = paths.get(v) / paths.get(w) * (1 + dw);
					out.setDouble(e, out.getDouble(e) + c * scale);
					dependency.put(v, (dependency.containsKey(v) ? dependency.get(v) : 0) + c);
				}
			}
		}
	}
}
