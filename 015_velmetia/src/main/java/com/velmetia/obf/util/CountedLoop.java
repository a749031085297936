package com.velmetia.obf.util;

import com.velmetia.obf.graph.DataMap2;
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
	private final DataMap2 parts;
	private final ContourGroup hider;
	private final List nodes = new ArrayList();

	public CountedLoop(Graph graph, DataMap2 parts) {
		this.graph = graph;
		this.parts = parts;
		this.hider = new ContourGroup(graph);
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			nodes.add(nc.node());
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
