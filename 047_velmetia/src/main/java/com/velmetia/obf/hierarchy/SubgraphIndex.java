package com.velmetia.obf.hierarchy;

import com.velmetia.labels.LayoutKeys;
import com.velmetia.obf.compaction.CompactionGraph;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeList;

/**
 * The nesting of a graph's nodes in its group nodes, read from the node ids, parent ids and group
 * marks the graph carries (LayoutKeys.NODE_ID_KEY, PARENT_ID_KEY, GROUP_NODE_KEY).
 */
public class SubgraphIndex {
	private final CompactionGraph hierarchy;

	/**
	 * True if the graph carries the ids, parent ids and group marks the index reads.
	 */
	public static boolean supports(Graph graph) {
		return graph.getDataProvider(LayoutKeys.NODE_ID_KEY) != null
				&& graph.getDataProvider(LayoutKeys.PARENT_ID_KEY) != null
				&& graph.getDataProvider(LayoutKeys.GROUP_NODE_KEY) != null;
	}

	public SubgraphIndex(Graph graph) {
		hierarchy = new CompactionGraph(graph);
	}

	/**
	 * True if the node is a group node, one that holds other nodes.
	 */
	public boolean isMember(Node node) {
		return hierarchy.isGroupNode(node);
	}

	/**
	 * The nodes directly inside the group node.
	 */
	public NodeList subgraphOf(Node group) {
		return hierarchy.getChildren(group);
	}
}
