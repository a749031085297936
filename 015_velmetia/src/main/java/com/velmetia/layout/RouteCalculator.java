/*
 * Declares a one-method contract that turns a graph, a node map and a count into an array of node
 * lists.
 */
package com.velmetia.layout;

import com.velmetia.obf.graph.NodeList;
import com.velmetia.obf.graph.NodeMap;
import com.velmetia.labels.GraphLayoutBase;

public interface RouteCalculator {

    public NodeList[] calculateRoutes(GraphLayoutBase theGraph, NodeMap layerMap,
                                      int theLayerCount);

}
