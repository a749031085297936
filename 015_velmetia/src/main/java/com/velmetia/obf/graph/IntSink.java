package com.velmetia.obf.graph;

/**
 * Values that can be written for the elements of a graph (see {@link DataMap2}).
 */
public interface IntSink extends DataMap2 {
}
