package com.velmetia.layout2;

import com.velmetia.labels.GraphLayoutBase;

/**
 * Distributes the nodes of a graph over the layers of a layered layout.
 */
public interface Layerer {

	void assignLayers(GraphLayoutBase graph, Accumulator layers, LayoutOptions options);
}
