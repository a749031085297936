/*
 * Declares a one-method contract that takes a graph, a node map and an edge list and returns an
 * int.
 */
package com.velmetia.layout;

import com.velmetia.obf.graph.EdgeList;
import com.velmetia.obf.graph.NodeMap;
import com.velmetia.labels.GraphLayoutBase;

public interface LayerAssigner2 {

  public int assignLayer(GraphLayoutBase graph, NodeMap layerMap,
                         final EdgeList backEdges);

}
