package com.velmetia.obf.graph;

/**
 * A cursor over the items of an {@link ItemList}.
 */
public interface ItemCursor extends Cursor {
}
