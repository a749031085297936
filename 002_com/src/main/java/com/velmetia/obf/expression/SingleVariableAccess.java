/*
 * Value access that holds one lattice value and one target variable, the target also serving as
 * the expression's variable; both setters report whether the stored reference changed, compared by
 * identity.
 */
package com.velmetia.obf.expression;

import com.velmetia.ast.Expressible;
import com.velmetia.ast.Variable;
import com.velmetia.obf.lattice.Value;

/**
 * Represents an access to a single value of a variable.
 */
public class SingleVariableAccess extends ValueAccess {
    private static final long serialVersionUID = 1L;
	public SingleVariableAccess() {
    }
    
    @Override
    protected String getClassName() {
        return "SVA";
    }
    
    public boolean setValue(Value value) {
        if (this.value!=value) {
            this.value = value;
            return true;
        } else return false;
    }
    
    @Override
    public Value getValue() {
        return value;
    }
    private Value value;
    

    
    public boolean setTarget(Variable target) {
        if (this.target!=target) {
            this.target = target;
            return true;
        } else return false;
    }
    public Variable getTarget() {
        return target;
    }
    private Variable target;
    
    @Override
    public Expressible getVariable() {
        return getTarget();
    }


    @Override
    public void reset() {
        // Only the target is cleared; the value survives a reset and is still returned by
        // getValue.
        setTarget(null);
        super.reset();
    }
}
