/*
 * Base class for an assignment bound to a target expression, with a mutable flag. Its value, the
 * target's cache, is what AssignmentMap uses as the key. Subclasses supply copy.
 */
package com.velmetia.obf.assignment;

import com.velmetia.ast.Expressible;
import com.velmetia.expressions.Literal;

/**
 * <p>Title: Abstract Assignments</p>
 *
 */
public abstract class Assignment {
    private Expressible target;
    private boolean mutable;
    
    /** Creates a new instance of Assignment */
    public Assignment() {
    }
    
    public abstract Assignment copy();
    
    /**
     * Compares by reference and returns true only when the target actually changes, so setting the
     * same object twice reports false.
     */
    public boolean setTarget(Expressible target) {
        boolean result = false;
        
        if (this.target != target) {
            this.target = target;
            result = true;
        }
        
        return result;
    }
    
    public Expressible getTarget() {
        return target;
    }
    
    /**
     * Package-private key source for AssignmentMap.keyOf. With this base getTarget, a null target
     * throws NullPointerException here.
     */
    Object getValue() {
        return getTarget().getCache();
    }
    
    public void setMutable(boolean mutable) {
        this.mutable = mutable;
    }
    
    public boolean isMutable() {
        return mutable;
    }
    
    /**
     * Returns an empty string unless the value is a Literal. For a mutable literal the result is
     * the literal in single quotes followed by " (mutable): ".
     */
    public String toString() {
        StringBuilder result = new StringBuilder();
        Object value = getValue();
        
        if (value instanceof Literal) {
            Literal literalExpr = (Literal) value;
            
            result = new StringBuilder();
            result.append("'" + literalExpr + "'");
            
            if (isMutable()) {
                result.append(" (mutable)");
            }
            result.append(": ");
        }
        
        return result.toString();
    }
    
    public void clear() {
        setTarget(null);
    }
}
