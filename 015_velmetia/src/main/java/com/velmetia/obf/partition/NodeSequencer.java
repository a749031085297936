package com.velmetia.obf.partition;

import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.NodeCursor;

/**
 * Puts the nodes of a graph in a sequence, e.g. the order in which they are placed on a circle.
 */
public interface NodeSequencer {

	NodeCursor sequence(Graph graph);
}
