package com.velmetia.ast;

/**
 * Marker for nodes without children of their own: literals and values.
 */
public interface LeafNode extends Expressible {
}
