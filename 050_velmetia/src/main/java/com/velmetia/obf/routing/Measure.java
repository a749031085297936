package com.velmetia.obf.routing;

/**
 * Reduces a whole routing graph to one number.
 */
public interface Measure {
    double measure(RoutingGraph graph);
}
