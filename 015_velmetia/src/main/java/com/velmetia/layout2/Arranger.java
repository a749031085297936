/*
 * Single operation that arranges a graph using an accumulator, layout options and a callback.
 */
package com.velmetia.layout2;

import com.velmetia.labels.GraphLayoutBase;

public interface Arranger {
    void arrange(GraphLayoutBase graph, Accumulator acc, LayoutOptions lo, Callback cb);
}
