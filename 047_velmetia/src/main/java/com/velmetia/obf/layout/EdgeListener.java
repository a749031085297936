package com.velmetia.obf.layout;

/**
 * Is told by the phases of a layered layout about the edges they change.
 */
public interface EdgeListener {
}
