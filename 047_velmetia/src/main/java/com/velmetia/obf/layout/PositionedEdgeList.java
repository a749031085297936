package com.velmetia.obf.layout;

import com.velmetia.obf.graph.PointList;

/**
 * A list with an associated position value.
 */
class PositionedEdgeList extends PointList {
    /**
     * The position value.
     */
    double position;
}
