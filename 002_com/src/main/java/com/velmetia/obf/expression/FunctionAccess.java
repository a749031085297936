/*
 * Immutable value access for a function parameter: its variable is the parameter's file name
 * expression and its value is the named list of values given at construction, both fixed for the
 * object's lifetime.
 */
package com.velmetia.obf.expression;

import com.velmetia.ast.Expressible;
import com.velmetia.ast.ExpressionVariable;
import com.velmetia.obf.lattice.NamedListValue;
import com.velmetia.obf.lattice.Value;

/**
 * Represents access to a function parameter.
 */
public final class FunctionAccess extends ValueAccess {
    private static final long serialVersionUID = 1L;
	public FunctionAccess(ExpressionVariable parameter, NamedListValue values) {
        this.function = parameter;
        this.functionSource = values;
    }
    
    @Override
    protected String getClassName() {
        return "FNA";
    }
    
    /**
     * Delegates on every call, so it needs a non-null parameter.
     */
    @Override
    public Expressible getVariable() {
        return function.getFileNameExpression();
    }
    
    public NamedListValue getFunctionSource() {
        return functionSource;
    }
    
    private final ExpressionVariable function;
    
    private final NamedListValue functionSource;

    @Override
    public Value getValue() {
        return getFunctionSource();
    }
}
