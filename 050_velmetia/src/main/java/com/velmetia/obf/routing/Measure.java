/*
 * Computes one numeric value from a whole graph layout.
 */
package com.velmetia.obf.routing;

import com.velmetia.labels.GraphLayoutBase;

public interface Measure {
    double measure(GraphLayoutBase graph);
}
