package com.velmetia.obf.router;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.geometry.LineSegment;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeCursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Finds the bus lines (backbones) of a bus: one line along the wider spread of the bus nodes, at
 * the middle of their centers across it, moved past the node boxes it would run through; or the
 * lines given by the tracks of the fixed edges.
 */
class BackboneRouter {
	private final BusRouter2 owner;
	private double spacing;
	private int minCount;
	private boolean orthogonal;

	BackboneRouter(BusRouter2 owner) {
		this.owner = owner;
	}

	double getSpacing() {
		return spacing;
	}

	void setSpacing(double spacing) {
		this.spacing = spacing;
	}

	/**
	 * A bus of fewer nodes gets no line.
	 */
	int getMinCount() {
		return minCount;
	}

	void setMinCount(int minCount) {
		this.minCount = minCount;
	}

	void setOrthogonal(boolean orthogonal) {
		this.orthogonal = orthogonal;
	}

	/**
	 * A backbone on each track: tracks[0] the horizontal ones, tracks[1] the vertical ones.
	 */
	List routeBackbones(GraphLayoutBase graph, List[] tracks) {
		List result = new ArrayList();
		for (int i = 0; i < tracks.length; i++) {
			for (Iterator it = tracks[i].iterator(); it.hasNext();) {
				LineSegment track = (LineSegment) it.next();
				result.add(create(graph, new Line(track.getStart(), track.getEnd())));
			}
		}
		return result;
	}

	List findBackbones(GraphLayoutBase graph, NodeCursor nodes) {
		List list = new ArrayList();
		for (; nodes.ok(); nodes.next()) {
			list.add(nodes.node());
		}
		if (list.isEmpty() || list.size() < minCount) {
			return new ArrayList();
		}
		double minX = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE;
		double minY = Double.MAX_VALUE;
		double maxY = -Double.MAX_VALUE;
		List across = new ArrayList();
		for (int i = 0; i < list.size(); i++) {
			Node v = (Node) list.get(i);
			minX = Math.min(minX, graph.getCenterX(v));
			maxX = Math.max(maxX, graph.getCenterX(v));
			minY = Math.min(minY, graph.getCenterY(v));
			maxY = Math.max(maxY, graph.getCenterY(v));
		}
		boolean horizontal = maxX - minX >= maxY - minY;
		for (int i = 0; i < list.size(); i++) {
			Node v = (Node) list.get(i);
			across.add(Double.valueOf(horizontal ? graph.getCenterY(v) : graph.getCenterX(v)));
		}
		Collections.sort(across);
		double c = ((Double) across.get(across.size() / 2)).doubleValue();
		for (boolean moved = true; moved;) {
			moved = false;
			for (int i = 0; i < list.size(); i++) {
				Node v = (Node) list.get(i);
				double low = horizontal ? graph.getY(v) : graph.getX(v);
				double high = low + (horizontal ? graph.getHeight(v) : graph.getWidth(v));
				if (c >= low && c <= high) {
					c = high + owner.getNodeDistance();
					moved = true;
				}
			}
		}
		List result = new ArrayList();
		result.add(create(graph, horizontal ? new Line(minX, c, maxX, c) : new Line(c, minY, c, maxY)));
		return result;
	}

	/**
	 * The backbone with its node, which the bus router removes when the bus is routed.
	 */
	private Backbone create(GraphLayoutBase graph, Line line) {
		Node node = graph.createNode();
		double thickness = owner.getBusSpacing();
		graph.setSize(node, thickness, thickness);
		graph.setCenter(node, (line.getX1() + line.getX2()) / 2, (line.getY1() + line.getY2()) / 2);
		return new Backbone(node, line, thickness);
	}
}
