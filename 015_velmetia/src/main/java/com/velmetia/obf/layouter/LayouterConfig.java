package com.velmetia.obf.layouter;

import com.velmetia.labels.LayoutKeys;
import com.velmetia.obf.graph.DataProvider;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.util.ContourGroup;

/**
 * Takes the group nodes (those the graph's group node key marks) out of the graph while edges are
 * routed and puts them back afterwards.
 */
public class LayouterConfig {

	private ContourGroup hidden;

	public void apply(Graph graph) {
		hidden = new ContourGroup(graph);
		DataProvider groups = graph.getDataProvider(LayoutKeys.GROUP_NODE_KEY);
		if (groups == null) {
			return;
		}
		NodeList marked = new NodeList();
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			if (groups.getBool(nc.node())) {
				marked.add(nc.node());
			}
		}
		hidden.hideNodes(marked);
	}

	public void revert(Graph graph) {
		if (hidden != null && hidden.getGraph() == graph) {
			hidden.unhideAll();
			hidden = null;
		}
	}
}
