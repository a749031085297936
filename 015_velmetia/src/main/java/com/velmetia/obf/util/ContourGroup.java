package com.velmetia.obf.util;

import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;

import java.util.ArrayList;
import java.util.List;

/**
 * Hides nodes and edges of a graph for a while and puts them back: a hidden node takes its edges
 * along. unhideAll restores everything that was hidden through this object, in reverse order.
 */
public class ContourGroup {
	private final Graph graph;
	/** Hidden nodes and edges, in the order they left the graph. */
	private final List hidden = new ArrayList();

	public ContourGroup(Graph graph) {
		this.graph = graph;
	}

	public Graph getGraph() {
		return graph;
	}

	/**
	 * Hides the node and its edges.
	 */
	public void hideNode(Node v) {
		if (v.getGraph() == null) {
			return;
		}
		while (v.firstOutEdge() != null) {
			hideEdge(v.firstOutEdge());
		}
		while (v.firstInEdge() != null) {
			hideEdge(v.firstInEdge());
		}
		graph.removeNode(v);
		hidden.add(v);
	}

	public void hideNodes(NodeList nodes) {
		for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
			hideNode(nc.node());
		}
	}

	public void hideEdges(EdgeList edges) {
		for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
			hideEdge(ec.edge());
		}
	}

	public void hideEdge(Edge e) {
		if (e.getGraph() == null) {
			return;
		}
		graph.removeEdge(e);
		hidden.add(e);
	}

	public void add(Node v) {
		hideNode(v);
	}

	public void add(Edge e) {
		hideEdge(e);
	}

	/**
	 * Hides the node that is taken out at one step of a reduction.
	 */
	public void addLevel(Node v) {
		hideNode(v);
	}

	/**
	 * Puts back all that was hidden, the last hidden first.
	 */
	public void unhideAll() {
		for (int i = hidden.size() - 1; i >= 0; i--) {
			Object o = hidden.get(i);
			if (o instanceof Node) {
				if (((Node) o).getGraph() == null) {
					graph.reinsertNode((Node) o);
				}
			} else if (((Edge) o).getGraph() == null) {
				graph.reinsertEdge((Edge) o);
			}
		}
		hidden.clear();
	}

	public void finish() {
		unhideAll();
	}

	/**
	 * The edges hidden through this object that are still hidden, in the order they left the
	 * graph.
	 */
	public EdgeCursor hiddenEdges() {
		EdgeList edges = new EdgeList();
		for (int i = 0; i < hidden.size(); i++) {
			Object o = hidden.get(i);
			if (o instanceof Edge && ((Edge) o).getGraph() == null) {
				edges.add(o);
			}
		}
		return edges.edges();
	}

	/**
	 * Hides the whole graph; includeEdges brings back the part to work on, close all of it.
	 */
	public void open() {
		while (graph.firstNode() != null) {
			hideNode(graph.firstNode());
		}
	}

	/**
	 * Puts back all that was hidden, as unhideAll.
	 */
	public void close() {
		unhideAll();
	}

	/**
	 * Hides a partition that has been laid out.
	 */
	public void addPartition(NodeList partition) {
		hideNodes(partition);
	}

	public void excludeNode(Node v) {
		hideNode(v);
	}

	/**
	 * Puts the given edges back into the graph, with their ends where these are hidden.
	 */
	public static void includeEdges(Graph graph, EdgeCursor edges) {
		for (; edges.ok(); edges.next()) {
			Edge e = edges.edge();
			if (e.source().getGraph() == null) {
				graph.reinsertNode(e.source());
			}
			if (e.target().getGraph() == null) {
				graph.reinsertNode(e.target());
			}
			if (e.getGraph() == null) {
				graph.reinsertEdge(e);
			}
		}
	}

	/**
	 * Hides the nodes and their edges.
	 */
	public void addAll(NodeCursor nodes) {
		for (; nodes.ok(); nodes.next()) {
			hideNode(nodes.node());
		}
	}

	/**
	 * Fixed brings the hidden node back into the graph with those of its hidden edges whose other
	 * end is in the graph; not fixed hides it again.
	 */
	public void setFixed(Node v, boolean fixed) {
		if (!fixed) {
			hideNode(v);
			return;
		}
		if (v.getGraph() == null) {
			graph.reinsertNode(v);
		}
		for (int i = 0; i < hidden.size(); i++) {
			Object o = hidden.get(i);
			if (o instanceof Edge && ((Edge) o).getGraph() == null && (((Edge) o).source() == v || ((Edge) o).target() == v)
					&& ((Edge) o).opposite(v).getGraph() != null) {
				graph.reinsertEdge((Edge) o);
			}
		}
	}

	public void addNode(Node v) {
		hideNode(v);
	}

	public void addEdges(EdgeList edges) {
		hideEdges(edges);
	}

	public void addEdges(EdgeCursor edges) {
		for (; edges.ok(); edges.next()) {
			hideEdge(edges.edge());
		}
	}

	/**
	 * Puts those of the edges back that are hidden and whose ends are in the graph.
	 */
	public void removeEdges(EdgeList edges) {
		for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			if (e.getGraph() == null && e.source().getGraph() != null && e.target().getGraph() != null) {
				graph.reinsertEdge(e);
			}
		}
	}

	/**
	 * Puts back all that was hidden, as unhideAll.
	 */
	public void release() {
		unhideAll();
	}

	/**
	 * Starts with all in the graph: puts back what is still hidden.
	 */
	public void prepare() {
		unhideAll();
	}
}
