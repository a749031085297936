/*
 * Logical AND of two operands. Its symbol is read from ComparisonOperator.AND, so toText always
 * shows the same operator that getComparisonOperator reports, and visitors receive it through
 * their Conjunction overload.
 */
package com.velmetia.ast;

import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;

public class Conjunction extends BinaryExpression implements Comparison {
    private static final long serialVersionUID = 1L;
    
    @Override
    public <T extends Visitable> void accept(Visitor<T> visitor,T data) {
        visitor.visit(this,data);
    }

    @Override
    public ComparisonOperator getComparisonOperator() {
        return ComparisonOperator.AND;
    }

    @Override
    public String getSymbol() {
        return getComparisonOperator().getSymbol();
    }

}
