package com.velmetia.kshortest;

import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * Ranks the nodes of a directed acyclic graph with the network simplex method: every edge's target
 * gets a rank at least the edge's length above its source's, and the sum over the edges of the
 * edge's weight times its span (target rank minus source rank) is as small as it can be. Each
 * connected part of the graph is ranked on its own, its smallest rank being 0.
 */
public final class TreeSolver {

	private final Node[] nodes;
	private final Edge[] edges;
	private final int[] rank;
	private final int[] length;
	private final int[] weight;
	private final boolean[] inTree;
	/** The indices of the edges at each node, by node index. */
	private final int[][] incident;

	private TreeSolver(Graph graph, DataMap2 weights, DataMap2 lengths) {
		nodes = graph.getNodeArray();
		edges = graph.getEdgeArray();
		rank = new int[nodes.length];
		length = new int[edges.length];
		weight = new int[edges.length];
		inTree = new boolean[edges.length];
		incident = new int[nodes.length][];
		for (int i = 0; i < edges.length; i++) {
			length[i] = lengths.getInt(edges[i]);
			weight[i] = weights.getInt(edges[i]);
		}
		for (int v = 0; v < nodes.length; v++) {
			List found = new ArrayList();
			for (EdgeCursor ec = nodes[v].edges(); ec.ok(); ec.next()) {
				found.add(Integer.valueOf(ec.edge().index()));
			}
			incident[v] = new int[found.size()];
			for (int i = 0; i < incident[v].length; i++) {
				incident[v][i] = ((Integer) found.get(i)).intValue();
			}
		}
	}

	/**
	 * Writes each node's rank to ranks; weights and lengths hold each edge's weight and minimal
	 * span.
	 */
	public static void solve(Graph graph, DataMap2 ranks, DataMap2 weights, DataMap2 lengths) {
		solve(graph, ranks, weights, lengths, null, null, false, Long.MAX_VALUE);
	}

	/**
	 * Starts from the ranks in ranks, which keep every edge at least its length long, and stops
	 * exchanging tree edges once timeBudget milliseconds have passed.
	 */
	public static void solve(Graph graph, DataMap2 ranks, DataMap2 weights, DataMap2 lengths, long timeBudget) {
		solve(graph, ranks, weights, lengths, null, null, true, timeBudget);
	}

	/**
	 * Starts from the ranks in ranks where givenRanks is set (else from the smallest ranks), the
	 * tight edges marked in tree (if given) joining the start tree first, and stops exchanging tree
	 * edges once timeBudget milliseconds have passed. Where cutValues is given, it receives each
	 * tree edge's cut value at the end.
	 */
	public static void solve(Graph graph, DataMap2 ranks, DataMap2 weights, DataMap2 lengths, DataMap2 tree,
			DataMap2 cutValues, boolean givenRanks, long timeBudget) {
		long now = System.currentTimeMillis();
		long deadline = timeBudget > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + timeBudget;
		TreeSolver solver = new TreeSolver(graph, weights, lengths);
		if (givenRanks) {
			for (int v = 0; v < solver.nodes.length; v++) {
				solver.rank[v] = ranks.getInt(solver.nodes[v]);
			}
		} else {
			solver.initialRanks();
		}
		boolean[] preferred = new boolean[solver.edges.length];
		for (int e = 0; tree != null && e < preferred.length; e++) {
			preferred[e] = tree.getBool(solver.edges[e]);
		}
		boolean[] done = new boolean[solver.nodes.length];
		for (int v = 0; v < solver.nodes.length; v++) {
			if (!done[v]) {
				List part = solver.feasibleTree(v, preferred);
				for (int i = 0; i < part.size(); i++) {
					done[((Integer) part.get(i)).intValue()] = true;
				}
				solver.improve(part, deadline);
				solver.normalize(part);
				if (cutValues != null) {
					boolean[] tailSide = new boolean[solver.nodes.length];
					for (int e = 0; e < solver.edges.length; e++) {
						if (solver.inTree[e] && part.contains(Integer.valueOf(solver.source(e)))) {
							solver.markTail(e, part, tailSide);
							cutValues.setInt(solver.edges[e], solver.cutValue(part, tailSide));
						}
					}
				}
			}
		}
		for (int v = 0; v < solver.nodes.length; v++) {
			ranks.setInt(solver.nodes[v], solver.rank[v]);
		}
	}

	private int source(int e) {
		return edges[e].source().index();
	}

	private int target(int e) {
		return edges[e].target().index();
	}

	private int slack(int e) {
		return rank[target(e)] - rank[source(e)] - length[e];
	}

	/**
	 * The smallest ranks that keep every edge at least its length long, in topological order.
	 */
	private void initialRanks() {
		int[] waiting = new int[nodes.length];
		for (int e = 0; e < edges.length; e++) {
			waiting[target(e)]++;
		}
		int[] queue = new int[nodes.length];
		int head = 0, tail = 0;
		for (int v = 0; v < nodes.length; v++) {
			if (waiting[v] == 0) {
				queue[tail++] = v;
			}
		}
		while (head < tail) {
			int v = queue[head++];
			for (int i = 0; i < incident[v].length; i++) {
				int e = incident[v][i];
				if (source(e) == v) {
					int w = target(e);
					rank[w] = Math.max(rank[w], rank[v] + length[e]);
					if (--waiting[w] == 0) {
						queue[tail++] = w;
					}
				}
			}
		}
		if (tail < nodes.length) {
			throw new IllegalArgumentException("the graph has a cycle");
		}
	}

	/**
	 * Grows a spanning tree of tight edges (span equal to length) over the connected part of the
	 * start node, shifting the tree's ranks where no edge at it is tight.
	 * @return the indices of the part's nodes
	 */
	private List feasibleTree(int start, boolean[] preferred) {
		boolean[] member = new boolean[nodes.length];
		List tree = new ArrayList();
		member[start] = true;
		tree.add(Integer.valueOf(start));
		while (true) {
			// take in the nodes that tight edges reach, through the preferred edges first
			for (int i = 0; i < tree.size(); i++) {
				int v = ((Integer) tree.get(i)).intValue();
				for (int j = 0; j < 2 * incident[v].length; j++) {
					int e = incident[v][j % incident[v].length];
					int w = source(e) == v ? target(e) : source(e);
					if (!member[w] && slack(e) == 0 && (j >= incident[v].length || preferred[e])) {
						member[w] = true;
						inTree[e] = true;
						tree.add(Integer.valueOf(w));
					}
				}
			}
			// the edge with the least slack that leaves the tree
			int best = -1;
			for (int i = 0; i < tree.size(); i++) {
				int v = ((Integer) tree.get(i)).intValue();
				for (int j = 0; j < incident[v].length; j++) {
					int e = incident[v][j];
					if (member[source(e)] != member[target(e)] && (best < 0 || slack(e) < slack(best))) {
						best = e;
					}
				}
			}
			if (best < 0) {
				return tree;
			}
			int delta = member[source(best)] ? slack(best) : -slack(best);
			for (int i = 0; i < tree.size(); i++) {
				rank[((Integer) tree.get(i)).intValue()] += delta;
			}
		}
	}

	/**
	 * Exchanges tree edges with a negative cut value for the non-tree edge with the least slack
	 * that crosses the cut the other way, until no cut value is negative.
	 */
	private void improve(List part, long deadline) {
		List treeEdges = new ArrayList();
		for (int i = 0; i < part.size(); i++) {
			int v = ((Integer) part.get(i)).intValue();
			for (int j = 0; j < incident[v].length; j++) {
				int e = incident[v][j];
				if (inTree[e] && source(e) == v) {
					treeEdges.add(Integer.valueOf(e));
				}
			}
		}
		boolean[] tailSide = new boolean[nodes.length];
		int next = 0;
		for (int searched = 0; searched < treeEdges.size() && System.currentTimeMillis() <= deadline; searched++) {
			int at = (next + searched) % treeEdges.size();
			int leaving = ((Integer) treeEdges.get(at)).intValue();
			markTail(leaving, part, tailSide);
			if (cutValue(part, tailSide) >= 0) {
				continue;
			}
			int entering = -1;
			for (int i = 0; i < part.size(); i++) {
				int v = ((Integer) part.get(i)).intValue();
				for (int j = 0; j < incident[v].length; j++) {
					int e = incident[v][j];
					if (source(e) == v && !inTree[e] && !tailSide[v] && tailSide[target(e)]
							&& (entering < 0 || slack(e) < slack(entering))) {
						entering = e;
					}
				}
			}
			// lengthening the leaving edge: the tail side moves up until the entering edge is tight
			int delta = slack(entering);
			for (int i = 0; i < part.size(); i++) {
				int v = ((Integer) part.get(i)).intValue();
				if (tailSide[v]) {
					rank[v] -= delta;
				}
			}
			inTree[leaving] = false;
			inTree[entering] = true;
			treeEdges.set(at, Integer.valueOf(entering));
			next = at + 1;
			searched = -1;
		}
	}

	/**
	 * Marks the nodes that the tree joins to the tree edge's source once the edge is taken out.
	 */
	private void markTail(int cut, List part, boolean[] tailSide) {
		for (int i = 0; i < part.size(); i++) {
			tailSide[((Integer) part.get(i)).intValue()] = false;
		}
		List stack = new ArrayList();
		stack.add(Integer.valueOf(source(cut)));
		tailSide[source(cut)] = true;
		while (!stack.isEmpty()) {
			int v = ((Integer) stack.remove(stack.size() - 1)).intValue();
			for (int j = 0; j < incident[v].length; j++) {
				int e = incident[v][j];
				int w = source(e) == v ? target(e) : source(e);
				if (e != cut && inTree[e] && !tailSide[w]) {
					tailSide[w] = true;
					stack.add(Integer.valueOf(w));
				}
			}
		}
	}

	/**
	 * The weight of the edges from the tail side to the other side less the weight of the edges
	 * the other way.
	 */
	private int cutValue(List part, boolean[] tailSide) {
		int value = 0;
		for (int i = 0; i < part.size(); i++) {
			int v = ((Integer) part.get(i)).intValue();
			for (int j = 0; j < incident[v].length; j++) {
				int e = incident[v][j];
				if (source(e) == v && tailSide[v] != tailSide[target(e)]) {
					value += tailSide[v] ? weight[e] : -weight[e];
				}
			}
		}
		return value;
	}

	private void normalize(List part) {
		int least = Integer.MAX_VALUE;
		for (int i = 0; i < part.size(); i++) {
			least = Math.min(least, rank[((Integer) part.get(i)).intValue()]);
		}
		for (int i = 0; i < part.size(); i++) {
			rank[((Integer) part.get(i)).intValue()] -= least;
		}
	}
}
