/*
 * Binary expression whose operator symbol is "-"; accept hands this node to the visitor's visit.
 */
package com.velmetia.obf.ast;

import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;

/**
 * Represents a binary subtraction operation.
 *
 */
public class SeparatorNode 
	extends BinaryExpression
	implements Operand {


	private static final long serialVersionUID = 1L;
	
		@Override
	public <T extends Visitable> void accept(Visitor<T> v, T arg) {
		v.visit(this, arg);
	}

    @Override
    public String getSymbol() {
        return "-";
    }

}
