/*
 * Two constant keys under which the per-edge and per-node arrays of stored label layouts are
 * registered as graph data providers.
 */
package com.velmetia.labels;

public interface LabelLayoutKeys {
    public static final Object EDGE_LABEL_LAYOUT_KEY = createEdgeLabelLayoutKey();
    public static final Object NODE_LABEL_LAYOUT_KEY = createNodeLabelLayoutKey();

    static Object createEdgeLabelLayoutKey() {
        return "LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY";
    }

    static Object createNodeLabelLayoutKey() {
        return "LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY";
    }
}
