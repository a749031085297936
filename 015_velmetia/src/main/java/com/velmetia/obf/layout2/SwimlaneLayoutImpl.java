package com.velmetia.obf.layout2;

import com.velmetia.labels.EdgeLayout;
import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.layout2.Accumulator;
import com.velmetia.layout2.Callback;
import com.velmetia.layout2.LayoutListener;
import com.velmetia.layout2.LayoutOptions;
import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.EdgeCursor;
import com.velmetia.obf.graph.NodeCursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Puts the lanes side by side after the layout: the nodes of a lane (the lane descriptor under
 * the descriptor key) keep their places to each other, and the lanes follow each other from left
 * to right in the order of their descriptors, a gap apart. The bends of an edge within a lane go
 * along; edges between lanes lose their bends.
 */
public class SwimlaneLayoutImpl implements LayoutListener {
	private static final double GAP = 20;
	private Object descriptor;

	public void setDescriptor(Object descriptor) {
		this.descriptor = descriptor;
	}

	public void beforeLayout(GraphLayoutBase graph, Accumulator acc, LayoutOptions options, Callback callback) {
	}

	public void afterLayout(GraphLayoutBase graph, Accumulator acc, LayoutOptions options, Callback callback) {
		DataMap2 lanes = descriptor == null ? null : graph.getDataProvider(descriptor);
		if (lanes == null) {
			return;
		}
		Map left = new HashMap();
		Map right = new HashMap();
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			Object lane = lanes.get(nc.node());
			if (lane != null) {
				double x = graph.getNodeX(nc.node());
				double w = graph.getNodeWidth(nc.node());
				left.put(lane, left.containsKey(lane) ? Math.min(((Double) left.get(lane)).doubleValue(), x) : x);
				right.put(lane, right.containsKey(lane) ? Math.max(((Double) right.get(lane)).doubleValue(), x + w) : x + w);
			}
		}
		if (left.isEmpty()) {
			return;
		}
		List order = new ArrayList(left.keySet());
		Collections.sort(order);
		Map shift = new HashMap();
		double next = ((Double) left.get(order.get(0))).doubleValue();
		for (int i = 0; i < order.size(); i++) {
			Object lane = order.get(i);
			double l = ((Double) left.get(lane)).doubleValue();
			shift.put(lane, next - l);
			next += ((Double) right.get(lane)).doubleValue() - l + GAP;
		}
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			Object lane = lanes.get(nc.node());
			if (lane != null) {
				graph.moveNode(nc.node(), ((Double) shift.get(lane)).doubleValue(), 0);
			}
		}
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			Object s = lanes.get(e.source());
			EdgeLayout path = graph.getEdgePath(e);
			if (s == null || !s.equals(lanes.get(e.target()))) {
				path.clearPoints();
				continue;
			}
			double dx = ((Double) shift.get(s)).doubleValue();
			for (int i = 0; i < path.size(); i++) {
				path.setPoint(i, path.getPoint(i).x + dx, path.getPoint(i).y);
			}
		}
	}
}
