package com.velmetia.obf.layout;

/**
 * The parent (group) data of a node in a layering.
 */
public interface ParentInfo {
}
