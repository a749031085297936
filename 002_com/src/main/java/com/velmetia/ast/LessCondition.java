/*
 * Represents a binary "less than" comparison whose operator is fixed to LESS. Its printed symbol
 * is taken from that operator, so getSymbol returns "<".
 */
package com.velmetia.ast;

import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;

public class LessCondition
    extends BinaryExpression
    implements Comparison
{
    private static final long serialVersionUID = 1L;

    @Override
    public <T extends Visitable> void accept(Visitor<T> visitor, T argument)
    {
        visitor.visit(this, argument);
    }

    @Override
    public ComparisonOperator getComparisonOperator()
    {
        return ComparisonOperator.LESS;
    }

    @Override
    public String getSymbol()
    {
        return getComparisonOperator().getSymbol();
    }

}
