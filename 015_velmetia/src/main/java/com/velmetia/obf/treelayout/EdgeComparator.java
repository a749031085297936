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
        // The centre x values are compared directly, so the order is consistent.
        // Both targets must be in the first target's graph.
        return Double.compare(graph.centerX(firstTarget), graph.centerX(secondTarget));
    }
}
