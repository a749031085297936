package com.velmetia.obf.index;

import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;

import java.util.HashSet;
import java.util.Set;

/**
 * The sites of a graph: the nodes it had when the index was built. Nodes added to the graph
 * later are not among them.
 */
public class SiteIndex {
	private final Set sites = new HashSet();

	public SiteIndex(Graph graph) {
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			sites.add(nc.node());
		}
	}

	public boolean contains(Node n) {
		return sites.contains(n);
	}

	/** Empties the index. */
	public void dispose() {
		sites.clear();
	}
}
