/*
 * A nested assignment map that also carries a LocalVariableAccess, serving as one branch or list
 * item of assignments. Its copy keeps the expression, and toString joins the entries' strings with
 * commas.
 */
package com.velmetia.obf.assignment;

import com.velmetia.obf.expression.LocalVariableAccess;

import java.util.Iterator;

/**
 * <p>Title: Composite Assignment</p>
 *
 */
public class CompositeAssignment extends AssignmentMap {
    private LocalVariableAccess expression;
    
    @SuppressWarnings("unchecked")
    public CompositeAssignment copyWithExpression() {
        // super.copy rebuilds a CompositeAssignment reflectively, with copied entries and the
        // shared variables list. The expression is then shared by reference, not copied.
        CompositeAssignment copy = (CompositeAssignment) super.copy();
        copy.setExpression(expression);
        return copy;
    }
    
    public boolean hasContent() {
        // Requires an expression to be set; with a null expression this throws
        // NullPointerException.
        return !expression.isEmpty();
    }
    
    public boolean setExpression(LocalVariableAccess expression) {
        boolean modified = false;
        
        if (this.expression != expression) {
            this.expression = expression;
            modified = true;
        }
        
        return modified;
    }
    
    public LocalVariableAccess getExpression() {
        return expression;
    }
    
    @SuppressWarnings("unchecked") 
    public String toString() {
        StringBuilder result = new StringBuilder();
        
        for (Iterator iter = assignmentIterator(); iter.hasNext();) {
            Assignment assignment = (Assignment) iter.next();
            
            result.append(assignment.toString());

            if (iter.hasNext()) {
                result.append(", ");
            }
        }
        
        return result.toString();
    }
    
    /**
     * The expression is cleared before the base reset empties the entries, links, domain and
     * owner.
     */
    public void reset() {
        setExpression(null);
        
        super.reset();
    }
    
    public AssignmentMap copy() {
        return copyWithExpression();
    }
}
