package com.velmetia.obf.treelayout;

import com.velmetia.labels.EdgeLayout;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;

/**
 * The tree layouter's plain path: the generic tree layout with one configurable placer for every
 * inner node, laying out each subtree bottom-up from its children's shapes. The label stage is
 * left to the caller. Placer type 2 spreads the edges that leave a node evenly over its lower
 * side (type 1 and the others start them at its center).
 */
public class TreeLayoutRunner extends TreeLayouter2 {
	private int branchThreshold;
	private double siblingDistance = 40;
	private double levelDistance = 20;
	private int placerType;

	public TreeLayoutRunner() {
		setLabelLayouterEnabled(false);
	}

	public void setBranchThreshold(int branchThreshold) {
		this.branchThreshold = branchThreshold;
	}

	public void setSiblingDistance(double siblingDistance) {
		this.siblingDistance = siblingDistance;
	}

	public void setLevelDistance(double levelDistance) {
		this.levelDistance = levelDistance;
	}

	public void setPlacerType(int placerType) {
		this.placerType = placerType;
	}

	protected void doLayoutCore(GraphLayoutBase graph) {
		TreeNodeLayouter placer = new TreeNodeLayouter(Flags.LayoutOption.DEFAULT, Flags.LayoutOption.DEFAULT);
		placer.setSiblingSpacing(siblingDistance);
		placer.setLevelSpacing(levelDistance);
		placer.setBranchThreshold(branchThreshold);
		setDefaultNodeLayouter(placer);
		super.doLayoutCore(graph);
		if (placerType == 2) {
			for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
				spreadPorts(graph, nc.node());
			}
		}
	}

	/** Moves the edges' starts apart on the lower side, and their first bend on the bus with them. */
	private static void spreadPorts(GraphLayoutBase graph, Node v) {
		double w = graph.getWidth(v);
		double step = w / (v.outDegree() + 1);
		int i = 0;
		for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
			double dx = -w / 2 + ++i * step;
			Point p = graph.getSourcePortOffset(e);
			graph.setSourcePortOffset(e, new Point(dx, p.y));
			EdgeLayout el = graph.edgePath(e);
			if (el.pointCount() > 0 && el.getPoint(0).x == graph.getCenterX(v) + p.x) {
				el.setPoint(0, graph.getCenterX(v) + dx, el.getPoint(0).y);
			}
		}
	}
}
