/*
 * DivideOperator is a BinaryExpression whose symbol is "/", and it dispatches to the visitor's
 * overload for this type.
 */
package com.velmetia.obf.ast;

import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;

public class DivideOperator extends BinaryExpression implements Operand {

    private static final long serialVersionUID = 1L;

    @Override
    public <T extends Visitable> void accept(Visitor<T> visitor, T cache) {
        visitor.visit(this, cache);
    }

    @Override
    public String getSymbol() {
        return "/";
    }

}
