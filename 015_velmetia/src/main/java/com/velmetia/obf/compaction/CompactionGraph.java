package com.velmetia.obf.compaction;

import com.velmetia.labels.LayoutKeys;
import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;

import java.util.HashMap;
import java.util.Map;

/**
 * The group hierarchy of a graph whose nodes carry compaction data: the nodes' ids and parent ids
 * (LayoutKeys.NODE_ID_KEY, PARENT_ID_KEY), which of them are groups (GROUP_NODE_KEY) and which may
 * be compacted (CompactionKeys.COMPACT_NODE_KEY). The root of the hierarchy is null; the nodes
 * without a parent are its children.
 */
public class CompactionGraph {
	private final DataMap2 groupNodes;
	private final DataMap2 compactNodes;
	private Map children = new HashMap();
	private Map parents = new HashMap();

	public CompactionGraph(Graph graph) {
		groupNodes = graph.getDataProvider(LayoutKeys.GROUP_NODE_KEY);
		compactNodes = graph.getDataProvider(CompactionKeys.COMPACT_NODE_KEY);
		DataMap2 ids = graph.getDataProvider(LayoutKeys.NODE_ID_KEY);
		DataMap2 parentIds = graph.getDataProvider(LayoutKeys.PARENT_ID_KEY);
		Map byId = new HashMap();
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			byId.put(ids == null ? null : ids.get(nc.node()), nc.node());
		}
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			Object parentId = parentIds == null ? null : parentIds.get(nc.node());
			Node parent = parentId == null ? null : (Node) byId.get(parentId);
			parents.put(nc.node(), parent);
			NodeList list = (NodeList) children.get(parent);
			if (list == null) {
				list = new NodeList();
				children.put(parent, list);
			}
			list.add(nc.node());
		}
	}

	/**
	 * True if the graph carries compaction marks and the group hierarchy they refer to.
	 */
	public static boolean hasCompactionData(Graph graph) {
		return graph.getDataProvider(CompactionKeys.COMPACT_NODE_KEY) != null
				&& graph.getDataProvider(LayoutKeys.NODE_ID_KEY) != null
				&& graph.getDataProvider(LayoutKeys.PARENT_ID_KEY) != null;
	}

	public Node getRoot() {
		return null;
	}

	/**
	 * The nodes whose parent is the given node (the top-level nodes for the root), as a new list.
	 */
	public NodeList getChildren(Node parent) {
		NodeList list = (NodeList) children.get(parent);
		return list == null ? new NodeList() : new NodeList(list.nodes());
	}

	/**
	 * The group that holds the node (the root, null, for the top-level nodes).
	 */
	public Node successor(Node v) {
		return (Node) parents.get(v);
	}

	public NodeList getInnerNodes(Node group) {
		return getChildren(group);
	}

	public boolean isGroupNode(Node v) {
		return groupNodes != null && groupNodes.getBool(v);
	}

	public boolean isCompactNode(Node v) {
		return compactNodes != null && compactNodes.getBool(v);
	}

	public void dispose() {
		children = new HashMap();
		parents = new HashMap();
	}
}
