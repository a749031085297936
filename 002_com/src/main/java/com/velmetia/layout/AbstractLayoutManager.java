package com.velmetia.layout;

import com.velmetia.ast.TextNode;

/**
 * Base of the layout snapshot processors that a template language contributes. A layout node
 * marked with {@link #EMPTY_TEXT_NODE} produced no text of its own.
 */
public abstract class AbstractLayoutManager<T> implements LayoutSnapshotProcessor<T> {

	public static final TextNode EMPTY_TEXT_NODE = new TextNode();
}
