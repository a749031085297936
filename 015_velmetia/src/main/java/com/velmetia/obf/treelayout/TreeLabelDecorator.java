package com.velmetia.obf.treelayout;

import com.velmetia.labels.Bend;
import com.velmetia.labels.Bond;
import com.velmetia.labels.EdgeInfo;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.LabelLayoutKeys;
import com.velmetia.labels.NodeBox;
import com.velmetia.obf.geometry.LabelBox;
import com.velmetia.obf.geometry.Rectangle2;
import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Node;

/**
 * Makes room for the labels of a node and of the edge that enters it in the node's subtree shape.
 */
public class TreeLabelDecorator {
	private final Node node;
	private final GraphLayoutBase graph;

	public TreeLabelDecorator(Node node, GraphLayoutBase graph) {
		this.node = node;
		this.graph = graph;
	}

	/**
	 * Adds the boxes of the node's labels to the shape.
	 */
	public void placeNodeLabels(TreeLayouter2.SubtreeShape shape) {
		EdgeInfo[] labels = graph.getNodeLabels(node);
		if (labels == null) {
			return;
		}
		for (int i = 0; i < labels.length; i++) {
			Rectangle2 r = labels[i].getRoute().getBounds();
			shape.setBorderRect(r.getX(), r.getY(), r.width, r.height);
		}
	}

	/**
	 * Stacks the labels of the edge that enters the node above the node, gap apart, adds their
	 * boxes to the shape and stores their layouts (relative to the node's top-left corner) under
	 * LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY, if data is registered there.
	 */
	public void placeEdgeLabels(TreeLayouter2.SubtreeShape shape, byte side, double gap) {
		Edge in = node.firstInEdge();
		if (in == null) {
			return;
		}
		Bond[] labels = graph.getEdgeLabelLayouts(in);
		if (labels == null || labels.length == 0) {
			return;
		}
		NodeBox box = graph.nodeBox(node);
		DataMap2 layouts = graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY);
		Bend[] bends = new Bend[labels.length];
		double x = box.getX() + box.getWidth() / 2 + gap;
		double y = box.getY() - gap;
		for (int i = 0; i < labels.length; i++) {
			LabelBox label = labels[i].getRoute();
			double w = label.getWidth(), h = label.getHeight();
			y -= h;
			shape.setBorderRect(x, y, w, h);
			bends[i] = new Bend(new LabelBox(new Rectangle2(x - box.getX(), y - box.getY(), w, h)));
			y -= gap;
		}
		if (layouts != null) {
			layouts.set(in, bends);
		}
	}
}
