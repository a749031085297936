package com.velmetia.obf.shape;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.graph.ItemList;
import com.velmetia.obf.graph.Node;

/**
 * Gives the rectangles a node takes up in the layout (the obstacles labels must keep clear of).
 */
public interface ShapeProvider {

	ItemList getShapes(GraphLayoutBase graph, Node node);
}
