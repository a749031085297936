package com.velmetia.obf.graph;

/**
 * The values of {@link DataMap2} under the name its callers use.
 */
public interface NodeFlagMap extends DataMap2 {
}
