/*
 * Declares hooks named for before and after a layout, each given the graph, accumulator, options
 * and callback.
 */
package com.velmetia.layout2;

import com.velmetia.labels.GraphLayoutBase;

public interface LayoutListener {
    void beforeLayout(GraphLayoutBase graph, Accumulator acc, LayoutOptions options, Callback callback);

	void afterLayout(GraphLayoutBase graph, Accumulator acc, LayoutOptions options, Callback callback);
}
