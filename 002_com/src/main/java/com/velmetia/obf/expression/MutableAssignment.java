/*
 * Assignment expression whose target variable may hold a set of lattice values rather than one.
 * The values live in a set created on the first non-null add, so queries treat a missing set as
 * empty. reset empties the values and drops the target before the base references are cleared.
 */
package com.velmetia.obf.expression;

import com.velmetia.ast.Expressible;
import com.velmetia.ast.Variable;
import com.velmetia.expressions.Literal;
import com.velmetia.obf.lattice.Value;

import de.upb.tools.fca.FEmptyIterator;
import de.upb.tools.fca.FHashSet;

import java.util.Iterator;

/**
 * Represents an assignment of a variable that can
 * hold several values.
 */
public class MutableAssignment extends Expression {
    private static final long serialVersionUID = 1L;
	@Override
	public Expressible getVariable() {
        return getTarget();
    }
    
    /**
     * Requires a target, since its name is read directly; each value is appended quoted via
     * asString, in the set's iteration order.
     */
    @Override
    public String toString() {
        Variable target = null;
        Literal name = null;

        target = getTarget();
        name = target.getCache();
        String result = new StringBuilder().
        	append("MutableAssignement '").
        	append(name).
        	append("' with values ").
        	toString();
        Iterator values = valueIterator();
        while (values.hasNext()) {
            Value value = (Value)values.next();
            result = new StringBuilder().
        		append(result).
        		append("'").
        		append((value.asString())).
        		append("' ").
        		toString();
        }
        return result;
    }
    
    /**
     * Null is rejected with false; otherwise the result is whatever the set's add reports.
     */
    public boolean addValue(Value value) {
        if (value!=null) {
            if (values==null) values = new FHashSet();
            return values.add(value);
        } else return false;
    }
    
    public boolean removeValue(Value value) {
        return values!=null && value!=null && values.remove(value);
    }

    public void clearValues() {
        if (values!=null && values.size()>0) values.clear();
    }
    public boolean containsValue(Value value) {
        return values!=null && value!=null && values.contains(value);
    }
    /**
     * Never returns null: without a set an empty iterator comes back.
     */
    public Iterator<Value> valueIterator() {
        return values==null?FEmptyIterator.get():values.iterator();
    }
    public int getValueCount() {
        return values==null?0:values.size();
    }
    private FHashSet values;

    
    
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
    public void reset() {
        clearValues();
        setTarget(null);
        super.reset();
    }
}
