package com.velmetia.layout2;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.ListCell;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeMap;
import com.velmetia.obf.grouping.GroupHierarchy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The root group of a layered layout with groups: it holds the nesting of the graph's group nodes
 * (one LayoutGroup per group node) and hands the layout's steps down the group tree.
 */
class LayerManager extends LayoutGroup {

	/** All groups but this root, in the order of their group nodes. */
	final ArrayList groups = new ArrayList();

	/** Group node to its group. */
	final HashMap groupMap = new HashMap();

	final LayoutOptions options;

	private final GraphLayoutBase graph;

	/** Node to the group that holds it. */
	private final HashMap groupOfNode = new HashMap();

	/** The layers the ranges were last taken from. */
	private Accumulator layers;

	private int gridSize;

	LayerManager(LayeredLayout context, GraphLayoutBase graph, LayoutOptions options) {
		super(context, null);
		this.graph = graph;
		this.options = options;
		GroupHierarchy hierarchy = new GroupHierarchy(graph);
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			if (hierarchy.isGroup(nc.node())) {
				LayoutGroup group = new LayoutGroup(context, nc.node());
				groupMap.put(nc.node(), group);
				groups.add(group);
			}
		}
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			Node parent = hierarchy.getParent(nc.node());
			LayoutGroup holder = parent == null ? this : (LayoutGroup) groupMap.get(parent);
			LayoutGroup group = (LayoutGroup) groupMap.get(nc.node());
			if (group != null) {
				group.parent = holder;
				holder.addMember(group);
			} else {
				holder.addMember(nc.node());
			}
			groupOfNode.put(nc.node(), holder);
		}
		hierarchy.dispose();
	}

	boolean hasGroups() {
		return !groups.isEmpty();
	}

	/** The group that holds the node: this root for a node of no group. */
	LayoutGroup getGroup(Node node) {
		LayoutGroup group = (LayoutGroup) groupOfNode.get(node);
		return group != null ? group : this;
	}

	LayoutGroup groupOf(Node node) {
		return getGroup(node);
	}

	void putNode(Node node, LayoutGroup group) {
		groupOfNode.put(node, group);
	}

	void setGroup(Node node, LayoutGroup group) {
		putNode(node, group);
	}

	/** Makes the node a member of the group. */
	void putMember(Node node, LayoutGroup group) {
		group.addMember(node);
		putNode(node, group);
	}

	/**
	 * The node itself or the group node holding it that lies directly in the representative's
	 * group; null if the node is not inside it.
	 */
	Node findRepresentative(Node representative, Node node) {
		for (Node n = node; n != null; n = getGroup(n).representative) {
			if (getGroup(n).representative == representative) {
				return n;
			}
		}
		return null;
	}

	/**
	 * Takes the level range of each group from the layers of its nodes (nodes the map flags are
	 * left out) and the layers of its first and last begin marker, widens it to cover the nested
	 * groups and fills the groups' level lists.
	 */
	void detectGroups(Accumulator layers, NodeMap excluded) {
		this.layers = layers;
		minLevel = maxLevel = firstLevelMarker = lastLevelMarker = null;
		for (Iterator it = groups.iterator(); it.hasNext(); ) {
			LayoutGroup group = (LayoutGroup) it.next();
			group.minLevel = group.maxLevel = group.firstLevelMarker = group.lastLevelMarker = null;
		}
		for (int i = 0; i < layers.size(); i++) {
			AbstractEdge layer = layers.getLayer(i);
			for (NodeCursor nc = layer.getNodes().nodes(); nc.ok(); nc.next()) {
				Node node = nc.node();
				if (excluded != null && excluded.getBool(node)) {
					continue;
				}
				Layer data = options.getNodeData(node);
				LayoutGroup group = getGroup(node);
				if (data.getType() == 12 || data.getType() == 13) {
					LayoutGroup marked = (LayoutGroup) groupMap.get(data.getGroupNode());
					if (marked == null) {
						continue;
					}
					group = marked;
					if (data.getType() == 12) {
						if (group.firstLevelMarker == null) {
							group.firstLevelMarker = layer;
						}
						group.lastLevelMarker = layer;
					}
				}
				if (group.minLevel == null) {
					group.minLevel = layer;
				}
				group.maxLevel = layer;
			}
		}
		updateBounds();
		fillLevels(layers, excluded);
	}

	/**
	 * Fills the level lists of the groups with a range in the order of the layers: a node goes
	 * into the list of its group, a group into its parent's list where its first node stands.
	 */
	private void fillLevels(Accumulator layers, NodeMap excluded) {
		if (minLevel == null) {
			return;
		}
		resetLevels();
		for (Iterator it = groups.iterator(); it.hasNext(); ) {
			LayoutGroup group = (LayoutGroup) it.next();
			group.levels = null;
			if (group.minLevel != null) {
				group.resetLevels();
			}
		}
		for (int i = minLevel.getIndex(); i <= maxLevel.getIndex(); i++) {
			for (NodeCursor nc = layers.getLayer(i).getNodes().nodes(); nc.ok(); nc.next()) {
				Node node = nc.node();
				if (excluded != null && excluded.getBool(node)) {
					continue;
				}
				Layer data = options.getNodeData(node);
				LayoutGroup group = (LayoutGroup) groupMap.get(data.getGroupNode());
				if (group == null || (data.getType() != 12 && data.getType() != 13)) {
					group = getGroup(node);
				}
				Object member = node;
				while (group != null && group.levels != null) {
					WeightedNode level = group.getLevel(i);
					if (level.contains(member)) {
						break;
					}
					level.add(member);
					member = group;
					group = group.parent;
				}
			}
		}
	}

	/** Re-reads the ranges and level lists from the layers last seen. */
	void refresh() {
		if (layers != null) {
			detectGroups(layers, null);
		}
	}

	void assignLayers(Accumulator layers, LayoutOptions options) {
		detectGroups(layers, null);
	}

	void updateLevels(Accumulator layers) {
		detectGroups(layers, null);
	}

	void rebuildLevels(Accumulator layers, LayoutOptions options) {
		detectGroups(layers, null);
	}

	/**
	 * Checks every group's subgroups for an order that all levels share; throws if there is none.
	 */
	void checkGroups(LayoutOptions options) {
		groupNodes();
		for (Iterator it = groups.iterator(); it.hasNext(); ) {
			((LayoutGroup) it.next()).groupNodes();
		}
	}

	/**
	 * Registers the begin and end markers of the layers with the groups they mark and puts them
	 * first (begin) or last (end) into that group's list of the layer.
	 */
	void replaceMarkers(Accumulator layers, LayoutOptions options, LayerManager manager) {
		for (int i = 0; i < layers.size(); i++) {
			for (NodeCursor nc = layers.getLayer(i).getNodes().nodes(); nc.ok(); nc.next()) {
				Layer data = options.getNodeData(nc.node());
				LayoutGroup group = (LayoutGroup) groupMap.get(data.getGroupNode());
				if (group == null || (data.getType() != 12 && data.getType() != 13)) {
					continue;
				}
				manager.setGroup(nc.node(), group);
				if (group.levels == null || group.minLevel.getIndex() > i || group.maxLevel.getIndex() < i) {
					continue;
				}
				WeightedNode level = group.getLevel(i);
				if (level.contains(nc.node())) {
					continue;
				}
				if (data.getType() == 12) {
					level.addFirst(nc.node());
				} else {
					level.add(nc.node());
				}
			}
		}
	}

	/** Encloses each group on each of its layers by a begin and an end marker. */
	void insertDummyNodes(Accumulator layers, Callback callback) {
		for (int i = 0; i < layers.size(); i++) {
			if (inRange(i)) {
				AbstractEdge layer = layers.getLayer(i);
				insertChainNodes(layer, layer.getNodes().firstCell(), callback, this);
			}
		}
	}

	void removeMarkers(LayoutOptions options) {
		removeChainNodes(options);
	}

	/** Computes the priorities of the level's members and sorts them by them. */
	void computeOrder(int level, float[] priorities, DataMap2 fixed, LayoutOptions options, boolean forward) {
		if (inRange(level)) {
			layoutLevel(level, priorities, fixed, options, forward);
		}
	}

	/** Puts the groups of the level into an order that keeps their order on other levels. */
	void sortLevel(int level, boolean forward, DataMap2 fixed) {
		if (inRange(level)) {
			orderLevel(level, forward, fixed);
		}
	}

	/** Writes the level's nodes, groups expanded, into the cells from the given one on. */
	void applyOrder(int level, ListCell first) {
		if (inRange(level) && first != null) {
			placeChainList(level, first);
		}
	}

	/** Numbers the groups by the order they must keep among their siblings. */
	void sortGroups() {
		computeDependencies();
	}

	void setGridSize(int size) {
		gridSize = size;
	}

	/**
	 * Reports the group borders on the layer (the first marker layer when going down, the last
	 * when going up) to the snap context; the offset is rounded up to the grid size if one is set.
	 */
	void snap(SnapContext context, AbstractEdge layer, boolean forward, double offset) {
		if (gridSize > 0) {
			offset = Math.ceil(offset / gridSize) * gridSize;
		}
		if (inRange(layer.getIndex())) {
			routeEdges(context, layer, forward, offset);
		}
	}

	/** Makes each group level as high as its highest member, nested groups included. */
	void addGroupSpace(Accumulator layers, LayoutOptions options) {
		for (int i = 0; i < layers.size(); i++) {
			if (inRange(i)) {
				propagateSpacing(layers.getLayer(i), graph);
			}
		}
	}

	/** Moves the link nodes of each group level next to its nearer end. */
	void removeGroupSpace(Accumulator layers, LayoutOptions options) {
		for (int i = 0; i < layers.size(); i++) {
			if (inRange(i)) {
				balanceLevel(layers, i, options);
			}
		}
	}

	/** Fits the group nodes around their members. */
	void updateLayer(AbstractEdge layer, GraphLayoutBase graph) {
		updateSize(graph);
	}

	private boolean inRange(int level) {
		return levels != null && minLevel != null && maxLevel != null
				&& minLevel.getIndex() <= level && maxLevel.getIndex() >= level;
	}
}
