/*
 * A binary expression node, also a NullNode, whose symbol is a minus sign and which dispatches
 * itself to visitors.
 */
package com.velmetia.ast;

import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;

public class SeparatorNode extends BinaryExpression implements NullNode {
	private static final long serialVersionUID = 1L;

	public <T extends Visitable> void accept(Visitor<T> visitor, T arg) {
		visitor.visit(this, arg);
	}

	public String getSymbol() {
		return "-";
	}
}
