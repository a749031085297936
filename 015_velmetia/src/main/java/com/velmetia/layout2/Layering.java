package com.velmetia.layout2;

/**
 * The phase of the hierarchic layouter that places the layered nodes (its incremental solver).
 */
public interface Layering {
}
