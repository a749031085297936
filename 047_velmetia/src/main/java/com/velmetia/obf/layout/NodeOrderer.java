package com.velmetia.obf.layout;

/**
 * A phase of a layered layout that orders the nodes within their layers.
 */
public interface NodeOrderer {
}
