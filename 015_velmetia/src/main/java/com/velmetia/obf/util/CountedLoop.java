package com.velmetia.obf.util;

import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Goes through the parts of a graph one at a time: for each iteration, every node whose value in
 * the map differs from the iteration's value is hidden, with its edges. finish shows the whole
 * graph again.
 */
public class CountedLoop {
	private final Graph graph;
	private DataMap2 parts;
	private final ContourGroup hider;
	private final List nodes = new ArrayList();
	private final List edges = new ArrayList();

	public CountedLoop(Graph graph, DataMap2 parts) {
		this.graph = graph;
		this.parts = parts;
		this.hider = new ContourGroup(graph);
		updatePartitions(parts);
	}

	/**
	 * Takes the parts from the map again, for the nodes and edges the graph has now.
	 */
	public void updatePartitions(DataMap2 parts) {
		this.parts = parts;
		nodes.clear();
		edges.clear();
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			nodes.add(nc.node());
		}
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			edges.add(ec.edge());
		}
	}

	/**
	 * Hides every node, with its edges.
	 */
	public void hideAll() {
		for (int i = 0; i < nodes.size(); i++) {
			hider.hideNode((Node) nodes.get(i));
		}
	}

	/**
	 * Hides the nodes of the given part, with their edges.
	 */
	public void hidePartition(Object value) {
		for (int i = 0; i < nodes.size(); i++) {
			Node v = (Node) nodes.get(i);
			if (value.equals(parts.get(v))) {
				hider.hideNode(v);
			}
		}
	}

	/**
	 * Shows the nodes of the given part again, and the hidden edges whose ends are both shown.
	 */
	public void unhidePartition(Object value) {
		for (int i = 0; i < nodes.size(); i++) {
			Node v = (Node) nodes.get(i);
			if (v.getGraph() == null && value.equals(parts.get(v))) {
				graph.reinsertNode(v);
			}
		}
		for (int i = 0; i < edges.size(); i++) {
			Edge e = (Edge) edges.get(i);
			if (e.getGraph() == null && e.source().getGraph() != null && e.target().getGraph() != null) {
				graph.reinsertEdge(e);
			}
		}
	}

	/**
	 * Shows only the nodes whose value equals the given one.
	 */
	public void setIteration(Object value) {
		hider.unhideAll();
		for (int i = 0; i < nodes.size(); i++) {
			Node v = (Node) nodes.get(i);
			Object p = parts.get(v);
			if (value == null ? p != null : !value.equals(p)) {
				hider.hideNode(v);
			}
		}
	}

	public void finish() {
		hider.unhideAll();
	}
}
