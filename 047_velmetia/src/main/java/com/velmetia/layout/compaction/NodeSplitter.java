package com.velmetia.layout.compaction;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.edgelabel.EdgeLabelHost;
import com.velmetia.obf.edgelabel.EdgeLabelPlacer;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.graph.DataProvider;
import com.velmetia.obf.graph.DoubleMap;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeMap;
import com.velmetia.obf.graph.PointList;
import com.velmetia.obf.util.ArrayWrappers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Splits every node the host accepts into its left and right side, joined by a constraint as long
 * as the node, and builds the constraints of a compaction along x between them: the right side of
 * a node keeps the spacing to the left side of every node further right that shares rows with it,
 * and the minimum separation to the node each of its edges leads to on the right. Label nodes (those
 * with an edge label) keep no spacing when overlap is allowed. In dp mode each node is widened by
 * the border the layout graph gives it under OrthogonalCompactor.BORDER_DP_KEY.
 */
class NodeSplitter {
	private static boolean dpMode;
	private final EdgeLabelHost host;
	private final GraphLayoutBase layout;
	private final short minSeparation;
	private final int spacing;
	private boolean allowOverlap;
	private final SplitGraph splitGraph = new SplitGraph();
	private final PointList points = new PointList();
	private final NodeMap left = ArrayWrappers.newNodeMap();
	private final NodeMap right = ArrayWrappers.newNodeMap();
	private final NodeMap borders = ArrayWrappers.newNodeMap();
	private int dummyNodes, edgeCount, labelCount;

	NodeSplitter(EdgeLabelHost host, short minSeparation, int spacing) {
		this.host = host;
		this.layout = (GraphLayoutBase) host.getLayoutData();
		this.minSeparation = minSeparation;
		this.spacing = spacing;
	}

	static void configureDpMode(boolean mode) {
		dpMode = mode;
	}

	void setAllowOverlap(boolean allowOverlap) {
		this.allowOverlap = allowOverlap;
	}

	void split() {
		DataProvider borderData = dpMode ? layout.getDataProvider(OrthogonalCompactor.BORDER_DP_KEY) : null;
		DataProvider labels = layout.getDataProvider(EdgeLabelPlacer.EDGE_LABEL_KEY);
		List nodes = new ArrayList();
		for (Node v : layout.getNodeArray()) {
			if (host.accepts(v)) {
				nodes.add(v);
			}
		}
		nodes.sort(Comparator.comparingDouble(v -> layout.getX((Node) v)));
		DoubleMap coord = splitGraph.getCoordinates();
		for (Object o : nodes) {
			Node v = (Node) o;
			double border = borderData == null ? 0 : borderData.getInt(v);
			double x = layout.getX(v) - border, w = layout.getWidth(v) + 2 * border;
			Node l = splitGraph.createNode(), r = splitGraph.createNode();
			coord.setDouble(l, x);
			coord.setDouble(r, x + w);
			points.add(new Point(x, layout.getY(v)));
			points.add(new Point(x + w, layout.getY(v)));
			splitGraph.createConstraint(l, r, w);
			left.set(v, l);
			right.set(v, r);
			borders.setDouble(v, border);
			if (labels != null && labels.get(v) != null) {
				labelCount++;
			}
		}
		dummyNodes = nodes.size();
		for (int i = 0; i < nodes.size(); i++) {
			Node u = (Node) nodes.get(i);
			for (int j = i + 1; j < nodes.size(); j++) {
				Node v = (Node) nodes.get(j);
				boolean label = labels != null && (labels.get(u) != null || labels.get(v) != null);
				if (!(allowOverlap && label) && sharesRows(u, v)) {
					splitGraph.createConstraint((Node) right.get(u), (Node) left.get(v), spacing);
				}
			}
			for (EdgeCursor ec = u.edges(); ec.ok(); ec.next()) {
				Node v = ec.edge().opposite(u);
				if (right.get(v) != null && nodes.indexOf(v) > i) {
					splitGraph.createConstraint((Node) right.get(u), (Node) left.get(v), minSeparation);
				}
			}
		}
		for (Edge e : layout.getEdgeArray()) {
			if (right.get(e.source()) != null && right.get(e.target()) != null) {
				edgeCount++;
			}
		}
	}

	private boolean sharesRows(Node u, Node v) {
		return layout.getY(u) < layout.getY(v) + layout.getHeight(v) && layout.getY(v) < layout.getY(u) + layout.getHeight(u);
	}

	SplitGraph getSplitGraph() {
		return splitGraph;
	}

	PointList getPointList() {
		return points;
	}

	/**
	 * Moves every split node's node to the coordinate of its left side.
	 */
	void applyLayout(DoubleMap coord, GraphLayoutBase layoutData) {
		for (Node v : layoutData.getNodeArray()) {
			Node l = (Node) left.get(v);
			if (l != null) {
				layoutData.setLocation(v, coord.getDouble(l) + borders.getDouble(v), layoutData.getY(v));
			}
		}
	}

	int getDummyNodeCount() {
		return dummyNodes;
	}

	int getEdgeCount() {
		return edgeCount;
	}

	int getLabelCount() {
		return labelCount;
	}
}
