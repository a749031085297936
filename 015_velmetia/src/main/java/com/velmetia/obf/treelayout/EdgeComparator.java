package com.velmetia.obf.treelayout;

import com.velmetia.labels.GraphLayoutBase;
import com.velmetia.obf.graph.Edge;
import com.velmetia.obf.graph.Node;
import com.velmetia.obf.util.ComparisonUtil;

import java.util.Comparator;

/**
 * Compares edges based on the center x coordinate of their target nodes.
 */
public class EdgeComparator implements ComparisonUtil.Marker, Comparator {
    public EdgeComparator() {
    }

    public int compare(Object first, Object second) {
        Node firstTarget = ((Edge)first).target();
        Node secondTarget = ((Edge)second).target();
        GraphLayoutBase graph = (GraphLayoutBase)firstTarget.graph();
        // The centre x difference is scaled by 100 and truncated: a difference of 0.004 counts as
        // equal, and -0.5 gives -50. Both targets must be in the first target's graph.
        return (int)(100.0D * (graph.centerX(firstTarget) - graph.centerX(secondTarget)));
    }
}
