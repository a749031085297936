/*
 * Keeps a list of values assigned to one target and supports adding, removing, lookup, iteration,
 * copying and printing over it. The list is created on the first add, and clear empties it before
 * clearing the base class state.
 */
package com.velmetia.obf.assignment;

import com.velmetia.ast.Expressible;
import com.velmetia.obf.lattice.Value;

import de.upb.tools.fca.FEmptyIterator;
import de.upb.tools.fca.FLinkedList;

import java.util.Iterator;

public class SingleAssignment extends Assignment {
    /**
     * Stays null until the first non-null value is added; every reader treats null as an empty
     * list.
     */
    private FLinkedList<Value> assignments  = null;
    
    /**
     * Builds a new assignment with the same mutable flag, the same target and the same Value
     * objects in the same order; the values are shared, not copied. If this assignment equals the
     * fresh empty one, only the mutable flag carries over. With a null target, neither values nor
     * target are copied.
     */
    public SingleAssignment duplicate() {
        boolean ok = true;
        SingleAssignment singleAsgn = null;
        Expressible expressible  = null;
        Iterator iterator = null;

        singleAsgn = new SingleAssignment();
        singleAsgn.setMutable(isMutable());
        
        if ( singleAsgn != null && this.equals(singleAsgn) )
            ok = false;
            
        if (ok) {
            expressible = getTarget(); 
            if (expressible != null) {
                iterator = iterateAssignments();
                while (iterator.hasNext()) {
                       Value bean = (Value)iterator.next();
                       singleAsgn.addAssignment(bean);
                }
                singleAsgn.setTarget(expressible);
            }
        }
        return singleAsgn;
    }

    @Override
    public String toString() {
           StringBuilder sb;
           sb = new StringBuilder();
           sb.append("'");
           sb.append(this.getValue());
           sb.append("'");
           if ( isMutable()) {
                sb.append(" (mutable)");
           }
           sb.append(": ");
           Iterator iterator = iterateAssignments();
           while (iterator.hasNext()) { 
               Value value = (Value)iterator.next();
                    sb.append("'");
                    sb.append(value.asString().replaceAll("\n","\\\\n"));
                    sb.append("'");
           } 
           return  sb.toString();   
    }
      

    /**
     * Null values are ignored and give false; otherwise the result is whatever the list's add
     * returns.
     */
    public boolean addAssignment(Value value) {
           boolean result = false;
           if (value != null) {
               if (assignments == null) {
                   assignments = new FLinkedList<Value>();
               }
               result = assignments.add(value);
           }
           return result;
    }

    public boolean removeAssignment(Value value) {
           boolean result = false;
           if (assignments != null && value != null) {
             result = assignments.remove(value);
           }
           return result;
    }

    /**
     * Keeps the list object, so later adds reuse it.
     */
    public void clearAssignments() {
           if (assignments != null && assignments.size() > 0) {
               assignments.clear();
           }
   
    }

    public boolean containsAssignment(Value value) {
           if (assignments != null && value != null && 
                     assignments.contains(value)) {
                return true;
           } else {
                return false;
           }
    }

    /**
     * Gives an empty iterator before any value is added, so callers need no null check.
     */
    public Iterator<Value> iterateAssignments() {
           if (assignments == null) {
             return FEmptyIterator.<Value>get();
           } else {
             return assignments.iterator();
           }
    }

    public int assignmentCount() {
           if (assignments == null) {
             return 0;
           } else {
             return assignments.size();
           }
    }

    /**
     * Expects at least one value; with none, next is called on an empty iterator.
     */
    public Value firstAssignment() {
           Iterator iterator = iterateAssignments();
           return (Value)iterator.next();
    }

    @Override
    public void clear() {
        // Values are emptied before the base class clears its own state.
        clearAssignments();
        super.clear();
    }

    @Override
    public Assignment copy() {
        return this.duplicate();
    }
    
}
