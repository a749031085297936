package com.velmetia.obf.expression;

import com.velmetia.ast.Expressible;
import com.velmetia.obf.cfg.ParseResultView;
import com.velmetia.expressions.Literal;

import java.io.Serializable;

/**
 * The abstract base class for expressions bound to
 * a variable.
 */
public abstract class Expression implements Serializable {
    private static final long serialVersionUID = 1L;

	/** Accessor for the variable of this expression.
     */
    public abstract Expressible getVariable();
    /**
     * @see getVariable
     */
    public final Literal getName() {
        // Throws NullPointerException instead of returning null when no variable is bound.
        if (getVariable()==null) throw new NullPointerException();
        else return getVariable().getCache();
    }    
    /**
     * Transient, so it is not serialized and is null after deserialization.
     */
    private transient ParseResultView evaluator;
    /**
     * Assigns an evaluator to this expression.
     */
    public void setEvaluator(ParseResultView evaluator) {
        this.evaluator = evaluator;
    }
    
    /**
     * @see setEvaluator
     */
    public ParseResultView getEvaluator() {
        return evaluator;
    }
    
    /** Assigns the local variable access of this expression.
     * @return true if the associated local variable access has been modified.
     */
    public boolean setLocalVariable(LocalVariableAccess rev) {
        // Compares references, so true only when a different instance is stored; passing the
        // current one returns false.
        if (localVariable!=rev) {
            localVariable = rev;
            return true;
        } else return false;
    }
    
    /** @see setLocalVariable
     */
    public LocalVariableAccess getLocalVariable() {
        return localVariable;
    }
    
    private LocalVariableAccess localVariable;
    
    /**
     *  Clears the evaluator and local variable references.
     */
    public void reset() {
        // Both references are cleared through the setters.
        setEvaluator(null);
        setLocalVariable(null);
    }
}
