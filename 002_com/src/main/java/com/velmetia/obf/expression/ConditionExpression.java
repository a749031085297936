/*
 * Condition expression whose value is a boolean lattice value built from its truth flag, which
 * starts as true; it also records an expression variable and a separate condition flag.
 */
package com.velmetia.obf.expression;

import com.velmetia.ast.Expressible;
import com.velmetia.obf.lattice.BooleanValue;
import com.velmetia.obf.lattice.Value;

/**
 * Represents a condition expression.
 */
public class ConditionExpression extends ValueAccess {
    private static final long serialVersionUID = 1L;
	@Override
	protected String getClassName() {
        return "ConExpr";
    }
    
    @Override
    public Value getValue() {
        return BooleanValue.of(truthValue);
    }
    
    public void setConditionFlag(boolean conditionFlag) {
        this.conditionFlag = conditionFlag;
    }
    public boolean isConditionFlag() {
        return conditionFlag;
    }
    private boolean conditionFlag;
    
    /**
     * Returns true only when a different object, compared by identity, is stored, so callers can
     * tell whether the binding changed.
     */
    public boolean setVariable(Expressible variable) {
        if (this.variable!=variable) {
            this.variable = variable;
            return true;
        } else return false;
    }
    @Override
    public Expressible getVariable() {
        return variable;
    }
    private Expressible variable;
    
    public void setTruthValue(boolean truthValue) {
        this.truthValue = truthValue;
    }
    public boolean isTruthValue() {
        return truthValue;
    }
    private boolean truthValue = true;
    
    /**
     * Expects a variable to be set, since its cache name starts the text; the local variable part
     * is appended only when one is bound, marked by its decimal hash code.
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(variable.getCache());
        if (isTruthValue()) {
            result.append(" := 'true'");
        } else {
            result.append(" := 'false'");
        }
        if (getLocalVariable()!=null) {
            result.append(" - LVA [");
            result.append(getLocalVariable().hashCode());
            result.append("] '");
            result.append(getLocalVariable().getVariable().getCache());
            result.append("'");
        }
        return result.toString();
    }

    /**
     * Clears any used variable
     */
    @Override
    public void reset() {
        // Only the variable is cleared here; truthValue and conditionFlag keep their current
        // settings across a reset.
        setVariable(null);
        super.reset();
    }
}
