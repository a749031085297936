package com.velmetia.obf.layout;

import com.velmetia.obf.graph.Node;

/**
 * Implements a lookup for a certain node's layer.
 */
interface LayerLookup {
    /**
     * Gets the layer for a certain node.
     *
     * @param node The node.
     * @return The corresponding layer.
     */
    public Layer getLayerSegment(Node node);
}
