package com.velmetia.ast;

/**
 * Marker for arithmetic operators (plus, multiply, modulo) and separators between path segments.
 */
public interface NullNode extends Expressible {
}
