/*
 * A binary comparison expression whose operator is ComparisonOperator.MORE_EQUALS; it dispatches
 * itself to visitors and reads its printed symbol from that operator, so the symbol text is kept
 * in one place.
 */
package com.velmetia.ast;

import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;

public class MoreEqualsOperator extends BinaryExpression implements Comparison
{
	private static final long serialVersionUID = 1L;


	@Override
	public <T extends Visitable> void accept(Visitor<T> visitor, T context)
	{
		visitor.visit(this, context);
	}

	@Override
	public ComparisonOperator getComparisonOperator()
	{
		return ComparisonOperator.MORE_EQUALS;
	}

	@Override
	public String getSymbol()
	{
		// The symbol comes from the operator constant rather than a literal here, so it always
		// matches what getComparisonOperator reports.
		return getComparisonOperator().getSymbol();
	}
}
