/*
 * Single-method contract that lays out a graph with an accumulator, options and a callback.
 */
package com.velmetia.layout2;

import com.velmetia.labels.GraphLayoutBase;

public interface Layouter {
    void layout(GraphLayoutBase graph, Accumulator acc, LayoutOptions options, Callback callback);
}
