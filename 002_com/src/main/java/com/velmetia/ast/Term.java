package com.velmetia.ast;

/**
 * Marker for string values that take part in expressions.
 */
public interface Term extends Expressible {
}
