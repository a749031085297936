package com.velmetia.obf.graph;

/**
 * Values for the edges of a graph (see {@link Graph#createEdgeMap()}).
 */
public interface EdgeMap extends DataProvider, EdgeIntMap, EdgeFlagMap {
}
