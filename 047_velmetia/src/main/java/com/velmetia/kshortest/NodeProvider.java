package com.velmetia.kshortest;

import com.velmetia.obf.graph.GraphBuilder;
import com.velmetia.obf.graph.NodeCursor;

/**
 * Supplies a cursor over the nodes of the given graph.
 */
public interface NodeProvider {

    public abstract NodeCursor nodes(GraphBuilder g);

}
