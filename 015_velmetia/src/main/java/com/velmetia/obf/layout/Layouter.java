package com.velmetia.obf.layout;

import com.velmetia.labels.LabelLayouter;

/**
 * A layout stage that routes or places a graph, run through its chain of stages.
 */
public interface Layouter extends LabelLayouter {
}
