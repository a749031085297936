package com.velmetia.ast;

/**
 * Marker for expressions whose value is assembled from their children: string values and list
 * literals (Composite).
 */
public interface Term extends Expressible {
}
