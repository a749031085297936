/*
 * Binary addition node whose symbol is a literal "+" and which dispatches to the visitor's Plus
 * overload.
 */
package com.velmetia.ast;

import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;

public class Plus extends BinaryExpression implements NullNode {
    private static final long serialVersionUID = 1L;
    
    @Override
    public <T extends Visitable> void accept(Visitor<T> visitor,T data) {
        visitor.visit(this,data);
    }

    @Override
    public String getSymbol() {
        return "+";
    }
    
    
}
