package com.velmetia.layout.compaction;

import com.velmetia.obf.compactor.StepStrategy;
import com.velmetia.obf.geometry.Point;
import com.velmetia.obf.graph.ListCell;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.PointList;

import java.util.ArrayList;

/**
 * Moves a node the whole way its compactor asks for; given the point list of the split nodes (in
 * node order), it carries each node's point along.
 */
class DefaultStepStrategy implements StepStrategy {
	private final ArrayList cells = new ArrayList();

	void setPointList(PointList points) {
		cells.clear();
		for (ListCell c = points.firstCell(); c != null; c = c.next()) {
			cells.add(c);
		}
	}

	public double step(Node node, double from, double to) {
		if (node.index() < cells.size()) {
			ListCell c = (ListCell) cells.get(node.index());
			c.setData(new Point(to, ((Point) c.getData()).y));
		}
		return to;
	}
}
