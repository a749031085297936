package com.velmetia.obf.grouping;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.labels.NodeBox;
import com.velmetia.obf.graph.ListCell;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeList;

import java.awt.geom.Rectangle2D;

/**
 * The union of the boxes of the group's nodes, with a margin all round.
 */
public class DefaultNodeBoundsCalculator implements NodeBoundsCalculator {
	private static final double MARGIN = 15;

	public Rectangle2D calculate(GraphLayoutBase graph, Node group, NodeList nodes) {
		Rectangle2D bounds = null;
		for (ListCell cell = nodes.firstCell(); cell != null; cell = cell.succ()) {
			NodeBox box = graph.getNodeBox((Node) cell.info());
			Rectangle2D r = new Rectangle2D.Double(box.getX(), box.getY(), box.getWidth(), box.getHeight());
			if (bounds == null) {
				bounds = r;
			} else {
				bounds.add(r);
			}
		}
		if (bounds == null) {
			return null;
		}
		return new Rectangle2D.Double(bounds.getX() - MARGIN, bounds.getY() - MARGIN,
				bounds.getWidth() + 2 * MARGIN, bounds.getHeight() + 2 * MARGIN);
	}
}
