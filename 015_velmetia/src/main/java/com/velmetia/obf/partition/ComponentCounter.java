package com.velmetia.obf.partition;

import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;

import java.util.HashSet;
import java.util.Set;

/**
 * Connected components of a graph, and the removal of the edges that stand in the way of
 * algorithms on simple graphs: self-loops and parallel edges.
 */
public class ComponentCounter {

	private ComponentCounter() {
	}

	/**
	 * Numbers the connected components (edges taken in both directions) 0, 1, ... in node order and
	 * stores each node's component number in the map.
	 * @return the number of components
	 */
	public static int count(Graph graph, DataMap2 componentIds) {
		int[] ids = componentIndices(graph);
		int count = 0;
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			int id = ids[nc.node().index()];
			componentIds.setInt(nc.node(), id);
			count = Math.max(count, id + 1);
		}
		return count;
	}

	public static int connectedComponents(Graph graph, DataMap2 componentIds) {
		return count(graph, componentIds);
	}

	/**
	 * The nodes of each connected component, the components numbered as in count.
	 */
	public static NodeList[] components(Graph graph) {
		int[] ids = componentIndices(graph);
		int count = 0;
		for (int i = 0; i < ids.length; i++) {
			count = Math.max(count, ids[i] + 1);
		}
		NodeList[] result = new NodeList[count];
		for (int i = 0; i < count; i++) {
			result[i] = new NodeList();
		}
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			result[ids[nc.node().index()]].add(nc.node());
		}
		return result;
	}

	/**
	 * Numbers the biconnected components 0, 1, ... (edges taken in both directions; a self-loop is
	 * a component of its own), stores each edge's component number in componentIds and marks the
	 * articulation points, the nodes whose removal disconnects their component, in
	 * articulationPoints.
	 * @return the number of components
	 */
	public static int biconnectedComponents(Graph graph, DataMap2 componentIds, DataMap2 articulationPoints) {
		int n = graph.nodeCount();
		int[] discovered = new int[n];
		int[] low = new int[n];
		int time = 0;
		int count = 0;
		java.util.ArrayDeque edgeStack = new java.util.ArrayDeque();
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			Node root = nc.node();
			if (discovered[root.index()] > 0) {
				continue;
			}
			discovered[root.index()] = low[root.index()] = ++time;
			int rootChildren = 0;
			// the search stack: each node with the edge it was reached by and the cursor over its edges
			java.util.ArrayDeque nodes = new java.util.ArrayDeque();
			java.util.ArrayDeque via = new java.util.ArrayDeque();
			java.util.ArrayDeque cursors = new java.util.ArrayDeque();
			nodes.push(root);
			via.push(root);
			cursors.push(root.edges());
			while (!nodes.isEmpty()) {
				Node v = (Node) nodes.peek();
				EdgeCursor ec = (EdgeCursor) cursors.peek();
				if (ec.ok()) {
					Edge e = ec.edge();
					ec.next();
					if (e == via.peek()) {
						continue;
					}
					if (e.isSelfLoop()) {
						continue;
					}
					Node w = e.opposite(v);
					if (discovered[w.index()] == 0) {
						edgeStack.push(e);
						discovered[w.index()] = low[w.index()] = ++time;
						nodes.push(w);
						via.push(e);
						cursors.push(w.edges());
					} else if (discovered[w.index()] < discovered[v.index()]) {
						edgeStack.push(e);
						low[v.index()] = Math.min(low[v.index()], discovered[w.index()]);
					}
					continue;
				}
				nodes.pop();
				cursors.pop();
				Object reached = via.pop();
				if (!(reached instanceof Edge)) {
					continue;
				}
				Edge in = (Edge) reached;
				Node parent = in.opposite(v);
				low[parent.index()] = Math.min(low[parent.index()], low[v.index()]);
				if (parent == root) {
					rootChildren++;
				}
				if (low[v.index()] >= discovered[parent.index()]) {
					// the edges above in on the stack form one component
					if (parent != root) {
						articulationPoints.setBool(parent, true);
					}
					Edge top;
					do {
						top = (Edge) edgeStack.pop();
						componentIds.setInt(top, count);
					} while (top != in);
					count++;
				}
			}
			if (rootChildren > 1) {
				articulationPoints.setBool(root, true);
			}
		}
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			if (ec.edge().isSelfLoop()) {
				componentIds.setInt(ec.edge(), count++);
			}
		}
		return count;
	}

	/**
	 * The edges of each component, by the component numbers in componentIds.
	 */
	public static EdgeList[] toEdgeLists(Graph graph, DataMap2 componentIds, int count) {
		EdgeList[] result = new EdgeList[count];
		for (int i = 0; i < count; i++) {
			result[i] = new EdgeList();
		}
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			result[componentIds.getInt(ec.edge())].add(ec.edge());
		}
		return result;
	}

	/**
	 * Joins the connected components: adds an edge from the first node of the first component to
	 * the first node of each other component, so that the graph is connected.
	 * @return the added edges
	 */
	public static EdgeList componentEdges(Graph graph) {
		NodeList[] components = components(graph);
		EdgeList added = new EdgeList();
		for (int i = 1; i < components.length; i++) {
			added.add(graph.createEdge(components[0].firstNode(), components[i].firstNode()));
		}
		return added;
	}

	/**
	 * Removes the self-loops from the graph.
	 * @return the removed edges
	 */
	public static EdgeList treeEdges(Graph graph) {
		EdgeList removed = new EdgeList();
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			if (ec.edge().isSelfLoop()) {
				removed.add(ec.edge());
			}
		}
		for (EdgeCursor ec = removed.edges(); ec.ok(); ec.next()) {
			graph.removeEdge(ec.edge());
		}
		return removed;
	}

	/**
	 * Removes every edge that joins two nodes that an earlier edge already joins, in either
	 * direction.
	 * @return the removed edges
	 */
	public static EdgeList extraEdges(Graph graph) {
		EdgeList removed = new EdgeList();
		Set pairs = new HashSet();
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			int a = Math.min(e.source().index(), e.target().index());
			int b = Math.max(e.source().index(), e.target().index());
			if (!pairs.add(Long.valueOf(((long) a << 32) | b))) {
				removed.add(e);
			}
		}
		for (EdgeCursor ec = removed.edges(); ec.ok(); ec.next()) {
			graph.removeEdge(ec.edge());
		}
		return removed;
	}

	/**
	 * The component number of each node, by node index.
	 */
	private static int[] componentIndices(Graph graph) {
		int[] ids = new int[graph.nodeCount()];
		java.util.Arrays.fill(ids, -1);
		int next = 0;
		NodeList queue = new NodeList();
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			if (ids[nc.node().index()] >= 0) {
				continue;
			}
			ids[nc.node().index()] = next;
			queue.add(nc.node());
			while (!queue.isEmpty()) {
				Node v = queue.popNode();
				for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
					Node w = ec.edge().opposite(v);
					if (ids[w.index()] < 0) {
						ids[w.index()] = next;
						queue.add(w);
					}
				}
			}
			next++;
		}
		return ids;
	}
}
