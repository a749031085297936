/*
 * Declares a single hook that receives a layout graph and a node to decorate.
 */
package com.velmetia.obf.treelayout;

import com.velmetia.obf.graph.Node;
import com.velmetia.labels.GraphLayoutBase;

public interface NodeArranger
{
    public void decorateNode( GraphLayoutBase graph, Node root );
}
