package com.velmetia.obf.layout;

/**
 * The data that the phases of a layered layout share about the nodes and edges of the graph.
 */
public interface LayoutContext {
}
