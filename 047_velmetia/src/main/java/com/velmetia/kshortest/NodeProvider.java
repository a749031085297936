/*
 * Defines one method that returns a NodeCursor for a given Graph.
 */
package com.velmetia.kshortest;

import com.velmetia.obf.graph.Graph;
import com.velmetia.obf.graph.NodeCursor;

public interface NodeProvider {

    public abstract NodeCursor nodes(Graph g);

}
