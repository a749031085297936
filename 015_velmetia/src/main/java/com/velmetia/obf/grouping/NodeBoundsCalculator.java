package com.velmetia.obf.grouping;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.graph.NodeList;

import java.awt.geom.Rectangle2D;

/**
 * Gives a group node the bounds of its laid out contents.
 */
public interface NodeBoundsCalculator {
	Rectangle2D calculate(GraphLayoutBase graph, Node group, NodeList nodes);
}
