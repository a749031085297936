/*
 * Declares a router that takes three data maps, plus a separate commit step.
 */
package com.velmetia.obf.treelayout;

import com.velmetia.obf.graph.DataMap;

public interface BendRouter
{
    public void routeSegments(
        DataMap knees,
        DataMap directions,
        DataMap yielding );

    public void commitRoutes();
}
