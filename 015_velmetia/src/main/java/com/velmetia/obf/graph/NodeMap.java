package com.velmetia.obf.graph;

/**
 * Values for the nodes of a graph (see {@link Graph#createNodeMap()}).
 */
public interface NodeMap extends DataProvider, DoubleMap, NodeFlagMap {
}
