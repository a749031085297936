/*
 * Represents logical AND in an expression tree. It reports its operator kind, and takes its
 * printed symbol from that kind, so the kind and the rendered text cannot drift apart.
 */
package com.velmetia.obf.ast;

import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;

public class AndOperation extends BinaryExpression implements Operator {

	private static final long serialVersionUID = 1L;

	@Override
	public <T extends Visitable> void accept (Visitor<T> v, T currentScope) {
		v.visit(this, currentScope);
	}

	@Override
	public OperatorKind getOperator() {
		return (OperatorKind.AND);
	}

	@Override
	public String getOperatorSymbol() {
		return (this.getOperator().symbol());
	}
}
