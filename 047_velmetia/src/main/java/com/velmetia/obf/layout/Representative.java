package com.velmetia.obf.layout;

/**
 * The node that stands for a layer entry.
 */
public interface Representative {
}
