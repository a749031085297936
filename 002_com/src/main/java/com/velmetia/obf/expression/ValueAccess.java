package com.velmetia.obf.expression;

import com.velmetia.obf.lattice.Value;

/**
 * Base class for expressions that carry a value.
 */
public abstract class ValueAccess extends Expression {
    private static final long serialVersionUID = 1L;

	/** The value of this expression.
     */
    public abstract Value getValue();
    /**
     * Returns a short name for this kind of expression.
     */
    protected abstract String getClassName();



    /**
     * Produces "<class name> (LVA #<hex hash>): <name>:= '<value>'"; the LVA part appears only
     * when a local variable is set. Requires a variable and a non-null value.
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(getClassName());

        LocalVariableAccess rev = getLocalVariable();
        if (rev!=null) {
            result.append(" (LVA #");
            result.append(Integer.toHexString(rev.hashCode()));
            result.append(")");
        }
        result.append(": ");
        result.append(getName());
        result.append(":= '");
        result.append(getValue().asString());
        result.append("'");
        return result.toString();
    }
}
