package com.velmetia.obf.graph;

/**
 * A cursor over plain objects.
 */
public interface ObjectCursor extends Cursor {
}
