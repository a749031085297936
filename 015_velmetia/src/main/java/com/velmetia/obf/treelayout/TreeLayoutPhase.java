/*
 * Declares one phase of tree layout: orientation codes used as child sides, factories for a bend
 * router and a subtree shape, and the step that assigns sides to a root's children.
 */
package com.velmetia.obf.treelayout;

import com.velmetia.obf.graph.DataMap;
import com.velmetia.obf.graph.DataMap2;
import com.velmetia.obf.graph.DataProvider;
import com.velmetia.obf.graph.Node;
import com.velmetia.labels.GraphLayoutBase;

public interface TreeLayoutPhase
{
    /**
     * The two negative codes lie outside 0 to 3, the only values the layouters' side switches
     * handle.
     */
    public static final byte ORIENT_UNSET = -2;
    public static final byte ORIENT_AUTO  = -1;
    public static final byte ORIENT_LEFT  =  0;
    public static final byte ORIENT_RIGHT =  1;
    public static final byte ORIENT_UP    =  2;
    public static final byte ORIENT_DOWN  =  3;

    public BendRouter createRouter(
        TreeLayouter2 layouter,
        GraphLayoutBase graph,
        Node child );

    public TreeLayouter2.SubtreeShape createBinding(
        DataMap2 sides,
        DataMap2 rotatedDirections,
        GraphLayoutBase graph,
        Node root,
        byte outgoingSide );

    /**
     * Stores a side for each child of root in sides.
     */
    public void assignSides(
        Node root,
        DataMap sides );
}
