package com.velmetia.circular;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;
import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.util.ContourGroup;

import java.util.HashSet;
import java.util.Set;

/**
 * The circle layout of one partition, its nodes in the given order around the circle. In tree mode
 * the leaves (nodes with one neighbour, which has others) stay off the circle and hang outside it,
 * fanned out beyond their neighbour.
 */
class ExtendedCircularLayouter extends CircularLayout {
	private boolean treeMode;
	private NodeList nodeOrder;
	private NodeList circleNodes = new NodeList();

	public void setTreeMode(boolean treeMode) {
		this.treeMode = treeMode;
	}

	public void setNodeOrder(NodeList nodeOrder) {
		this.nodeOrder = nodeOrder;
	}

	/** The nodes that the last layout put on the circle. */
	public NodeList getCircleNodes() {
		return circleNodes;
	}

	public void doLayoutCore(GraphLayoutBase graph) {
		NodeList leaves = new NodeList();
		if (treeMode) {
			for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
				Node v = nc.node();
				if (v.degree() == 1 && v.edges().edge().opposite(v).degree() > 1) {
					leaves.add(v);
				}
			}
		}
		ContourGroup hidden = new ContourGroup(graph);
		hidden.hideNodes(leaves);
		final Set onCircle = new HashSet();
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			onCircle.add(nc.node());
		}
		if (nodeOrder != null) {
			setSequencer(g -> {
				NodeList order = new NodeList();
				for (NodeCursor nc = nodeOrder.nodes(); nc.ok(); nc.next()) {
					if (onCircle.contains(nc.node())) {
						order.add(nc.node());
					}
				}
				return order.nodes();
			});
		}
		super.doLayoutCore(graph);
		circleNodes = new NodeList(graph.nodes());
		hidden.unhideAll();
		for (NodeCursor nc = circleNodes.nodes(); nc.ok(); nc.next()) {
			hangLeaves(graph, nc.node(), leaves);
		}
	}

	/** Puts the leaves of v beyond v, on rays from the circle's center fanned out around v's. */
	private void hangLeaves(GraphLayoutBase graph, Node v, NodeList leaves) {
		NodeList mine = new NodeList();
		for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
			if (leaves.contains(ec.edge().opposite(v))) {
				mine.add(ec.edge().opposite(v));
			}
		}
		if (mine.isEmpty()) {
			return;
		}
		double cx = graph.getCenterX(v), cy = graph.getCenterY(v);
		double angle = Math.atan2(cy, cx);
		double size = 0;
		for (NodeCursor nc = mine.nodes(); nc.ok(); nc.next()) {
			size = Math.max(size, getNodeRadius(nc.node()));
		}
		double dist = Math.hypot(cx, cy) + getNodeRadius(v) / 2 + size / 2 + nodeSpacing;
		double step = Math.atan2(size + nodeSpacing, dist);
		int i = 0;
		for (NodeCursor nc = mine.nodes(); nc.ok(); nc.next(), i++) {
			double a = angle + (i - (mine.size() - 1) / 2.0) * step;
			graph.setCenter(nc.node(), dist * Math.cos(a), dist * Math.sin(a));
		}
	}
}
