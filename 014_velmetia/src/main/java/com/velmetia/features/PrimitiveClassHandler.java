package com.velmetia.features;

/**
 * The handler of a primitive type or its wrapper (or another plain value type like String).
 */
public interface PrimitiveClassHandler extends ClassHandler {
}
