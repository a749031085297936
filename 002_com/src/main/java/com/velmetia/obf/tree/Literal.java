/*
 * Shared accessor for elements backed by a text node, plus a reset hook.
 */
package com.velmetia.obf.tree;

import com.velmetia.ast.TextNode;

public interface Literal {

	public TextNode getLiteralNode();

	void reset();

}
