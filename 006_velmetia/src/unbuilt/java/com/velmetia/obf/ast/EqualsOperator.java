/*
 * EqualsOperator is a BinaryExpression of kind EQUALS. Its symbol is taken from Kind.EQUALS, so
 * the operator text is defined only once, in the Kind.
 */
package com.velmetia.obf.ast;

import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;

public class EqualsOperator extends BinaryExpression implements Kinded {

    private static final long serialVersionUID = 1L;

    @Override
    public <T extends Visitable> void accept(Visitor<T> visitor, T cache) {
        visitor.visit(this, cache);
    }

    @Override
    public Kind getKind() {
        return Kind.EQUALS;
    }

    @Override
    public String getSymbol() {
        return getKind().getSymbol();
    }

}
