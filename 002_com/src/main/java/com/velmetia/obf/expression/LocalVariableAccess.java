/*
 * Expression standing for a local variable, identified through a Loop declaration whose graph
 * serves as the variable; it also carries an empty flag and may refer to another local variable
 * access held by the base class.
 */
package com.velmetia.obf.expression;

import com.velmetia.ast.Expressible;
import com.velmetia.ast.Loop;

/**
 * Represents an access to a local variable.
 */
public class LocalVariableAccess extends Expression {
    private static final long serialVersionUID = 1L;
	public void setEmpty(boolean empty) {
	    this.empty = empty;
	}
	public boolean isEmpty() {
	    return empty;
	}
    private boolean empty;

    public boolean setDeclaration(Loop declaration) {
        if (this.declaration!=declaration) {
            this.declaration = declaration;
            return true;
        } else return false;
    }
    public Loop getDeclaration() {
        return declaration;
    }
    
	private Loop declaration;
	
    /**
     * Needs a declaration to be set; after reset it is null and this call throws
     * NullPointerException.
     */
    @Override
    public Expressible getVariable() {
        return getDeclaration().getGraph();
    }    
            
    /**
     * Instances are told apart by their identity hash in hex; getName goes through getVariable, so
     * a declaration is required here too.
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("LVA #");
        result.append(Integer.toHexString(hashCode()));
        LocalVariableAccess rev = getLocalVariable();
        if (rev!=null) {
            result.append(" (LVA #");
            result.append(Integer.toHexString(rev.hashCode()));
            result.append(")");
        }
        result.append(": ");
        result.append(getName());
        return result.toString();
    }

    @Override
    public void reset() {
        // The empty flag is not cleared by reset.
        setDeclaration((Loop)null);
        super.reset();
    }
}
