package com.velmetia.obf.grouping;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.LayoutKeys;
import com.velmetia.obf.compaction.CompactionGraph;
import com.velmetia.obf.graph.DataProvider;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.ListCell;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;

/**
 * The nesting of a graph's nodes in its group nodes (see CompactionGraph; a graph without the
 * nesting data is one level under the root, null), and the edges that cross a group's border.
 */
public class GroupHierarchy extends CompactionGraph {
	private Graph graph;

	/**
	 * True if a layout that knows no groups can lay the graph out: no node of it is a group node.
	 */
	public static boolean isSupported(GraphLayoutBase graph) {
		DataProvider groups = graph.getDataProvider(LayoutKeys.GROUP_NODE_KEY);
		if (groups != null) {
			for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
				if (groups.getBool(nc.node())) {
					return false;
				}
			}
		}
		return true;
	}

	public GroupHierarchy(GraphLayoutBase graph) {
		super(graph);
		this.graph = graph;
	}

	public boolean isGroup(Node v) {
		return isGroupNode(v);
	}

	public Node getParent(Node v) {
		return successor(v);
	}

	/**
	 * The node itself or the group holding it that lies directly in the given group; null if the
	 * node is not inside the group.
	 */
	public Node getRepresentative(Node v, Node group) {
		for (Node n = v; n != null; n = getParent(n)) {
			if (getParent(n) == group) {
				return n;
			}
		}
		return null;
	}

	/**
	 * The nodes inside the given group at every depth, each level after the one above it.
	 */
	public NodeList getDescendants(Node group) {
		NodeList result = new NodeList();
		NodeList level = getChildren(group);
		while (!level.isEmpty()) {
			NodeList next = new NodeList();
			for (ListCell cell = level.firstCell(); cell != null; cell = cell.succ()) {
				result.add(cell.info());
				next.addAll(getChildren((Node) cell.info()));
			}
			level = next;
		}
		return result;
	}

	/**
	 * An edge between a group node and a node inside it crosses no border a layout can draw.
	 */
	public boolean isIgnored(Edge e) {
		return isInside(e.source(), e.target()) || isInside(e.target(), e.source());
	}

	/**
	 * The edges entering the group from outside.
	 */
	public EdgeList getUpperEdges(Node group) {
		EdgeList edges = new EdgeList();
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			if (group != null && isInside(e.target(), group) && !isInside(e.source(), group) && !isIgnored(e)) {
				edges.add(e);
			}
		}
		return edges;
	}

	/**
	 * The edges leaving the group to nodes outside.
	 */
	public EdgeList getLowerEdges(Node group) {
		EdgeList edges = new EdgeList();
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			if (group != null && isInside(e.source(), group) && !isInside(e.target(), group) && !isIgnored(e)) {
				edges.add(e);
			}
		}
		return edges;
	}

	private boolean isInside(Node v, Node group) {
		for (Node n = getParent(v); n != null; n = getParent(n)) {
			if (n == group) {
				return true;
			}
		}
		return false;
	}

	public void dispose() {
		super.dispose();
		graph = null;
	}
}
