/*
 * Represents addition in an expression tree. Visitors are dispatched to the overload for this
 * type, and the plus sign returned here is used by the inherited ( left op right ) text rendering.
 */
package com.velmetia.obf.ast;

import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;

/**
 * <p>represents the "+" operator.</p>
 */
public class AddOperation extends BinaryExpression implements Operand {

	private static final long serialVersionUID = 1L;

	@Override
	public <T extends Visitable> void accept (Visitor<T> v, T currentScope) {
		v.visit(this, currentScope);
	}

	@Override
	public String getOperatorSymbol () {
		return ("+");
	}
}
