package com.velmetia.obf.py;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.layout.LayerItem;
import com.velmetia.obf.layout.LayoutContext;

/**
 * The spacing of a layered node placement: the least distance between two nodes of a layer.
 */
public interface NodeDistanceProvider {
	double getMinDistance(GraphLayoutBase graph, LayerItem layer, LayoutContext layoutData, Node from, Node to);
}
