/*
 * Holds one assignment statement together with an ordered, duplicate-free list of condition
 * expressions, plus a convention and complete and enabled flags. The list is created lazily on the
 * first add, insert or set, so every query treats a missing list as empty and answers null, -1,
 * false, zero or an empty iterator. Insertion and replacement move a condition that is already
 * present instead of adding a second copy. reset clears the statement, the conditions and the
 * convention, but leaves the complete and enabled flags as they are.
 */
package com.velmetia.obf.expression;

import com.velmetia.ast.Assignment;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.TermWrapper;
import com.velmetia.ast.Variable;
import com.velmetia.expressions.Literal;
import com.velmetia.codegen.reverse.frontend.parser.conventions.Convention;

import de.upb.tools.fca.FEmptyListIterator;
import de.upb.tools.fca.FLinkedList;

import java.util.ListIterator;

/**
 * Holds an assignment statement together with its
 * condition expressions.
 */
public class ExpressionList {

    /**
     * Setters here return true only when the stored reference actually changes, compared by
     * identity.
     */
    public boolean setStatement(Assignment statement) {
        if (this.statement!=statement) {
            this.statement = statement;
            return true;
        } else return false;
    }
    public Assignment getStatement() {
        return statement;
    }
    private Assignment statement;
    
    
    
    

    /**
     * Null and already contained conditions are rejected with false, which keeps the list free of
     * duplicates; otherwise the result is that of the list's add.
     */
    public boolean addConditionExpression(ConditionExpression condition) {
        if (condition!=null && !containsConditionExpression(condition)) {
            if (conditions==null) conditions = new FLinkedList();
            return conditions.add(condition);
        } else return false;
    }

    public boolean removeConditionExpression(ConditionExpression condition) {
        return conditions!=null && condition!=null && conditions.remove(condition);
    }

    public void clearConditionExpressions() {
        if (conditions!=null && conditions.size()>0) conditions.clear();
    }
    public boolean containsConditionExpression(ConditionExpression condition) {
        return conditions!=null && condition!=null && conditions.contains(condition);
    }
    public ListIterator conditionExpressionIterator() {
        return conditions==null?FEmptyListIterator.get():conditions.listIterator();
    }
    public int getConditionExpressionCount() {
        return conditions==null?0:conditions.size();
    }
    public ConditionExpression getFirstConditionExpression() {
        return conditions==null?null:conditions.size()==0?null:(ConditionExpression)conditions.getFirst();
    }
    public ConditionExpression getLastConditionExpression() {
        return conditions==null?null:conditions.size()==0?null:(ConditionExpression)conditions.getLast();
    }
    /**
     * An index outside 0 to count-1 throws IllegalArgumentException, including any index while no
     * list exists, since the count is then zero.
     */
    public ConditionExpression getConditionExpressionAt(int index) {
        if (index>=0 && index<getConditionExpressionCount()) return (ConditionExpression)conditions.get(index);
        throw new IllegalArgumentException("getConditionExpressionsAt("+index+")");
    }
    public int indexOfConditionExpression(ConditionExpression condition) {
        return conditions==null?-1:conditions.indexOf(condition);
    }
    public int indexOfConditionExpressionFrom(
        ConditionExpression condition, int startindex) {
        return conditions==null?-1:conditions.indexOf(condition,startindex);
    }
    public int lastIndexOfConditionExpression(ConditionExpression condition) {
        return conditions==null?-1:conditions.lastIndexOf(condition);
    }
    public int lastIndexOfConditionExpressionFrom(
        ConditionExpression condition, int startindex) {
        return conditions==null?-1:conditions.lastIndexOf(condition,startindex);
    }
    public boolean isBeforeConditionExpression(
        ConditionExpression pivot, ConditionExpression condition) {
            return conditions==null?false:conditions.isBefore(pivot,condition);
        }
    public boolean isAfterConditionExpression(
        ConditionExpression pivot, ConditionExpression condition) {
            return conditions==null?false:conditions.isAfter(pivot,condition);
        }
    public ConditionExpression nextConditionExpression(ConditionExpression condition) {
        return conditions==null?null:(ConditionExpression)conditions.getNextOf(condition);
    }
    public ConditionExpression nextConditionExpressionFrom(
        ConditionExpression condition, int startindex) {
            return conditions==null?null:(ConditionExpression)conditions.getNextOf(condition,startindex);
        }
    public ConditionExpression previousConditionExpression(ConditionExpression condition) {
        return conditions==null?null:(ConditionExpression)conditions.getPreviousOf(condition);
    }
    public ConditionExpression previousConditionExpressionFrom(
        ConditionExpression condition, int startindex) {
            return conditions==null?null:(ConditionExpression)conditions.getPreviousOf(condition,startindex);
        }
    /**
     * If the pivot is absent, indexOf gives -1, so the position becomes 0 and the condition goes
     * to the front.
     */
    public boolean insertConditionExpressionAfter(
        ConditionExpression pivot, ConditionExpression condition) {
            return 
                conditions==null?false:insertConditionExpressionAt(
                    conditions.indexOf(pivot)+1,condition
                );
        }
    /**
     * The pivot's current index is used as is, so a condition not yet in the list takes the
     * pivot's place and the pivot moves one step back.
     */
    public boolean insertConditionExpressionBefore(
        ConditionExpression pivot, ConditionExpression condition) {
            return 
                conditions==null?false:insertConditionExpressionAt(
                    conditions.indexOf(pivot),condition
                );
        }
    /**
     * An existing occurrence is removed first and the condition is then added at the index in the
     * shortened list: for [a, b, c], inserting a at 2 gives [b, c] and then [b, c, a]. Returns
     * false when the condition is null, already sits at that index, or add throws
     * IndexOutOfBoundsException.
     */
    public boolean insertConditionExpressionAt(
        int index, ConditionExpression condition) {
            if (condition==null) return false;
            int oldindex;
            if (conditions==null) conditions = new FLinkedList();
            oldindex = indexOfConditionExpression(condition);
            if (oldindex==index) return false;
            try {
                if (oldindex>-1) conditions.remove(oldindex);
                conditions.add(index,condition);
                return true;
            } catch (IndexOutOfBoundsException ioobex) {
                return false;
            }
        }
    /**
     * Overwrites the element at index and then deletes the condition's earlier occurrence, so a
     * condition already present shrinks the list: for [a, b, c], setting c at 0 gives [c, b, c],
     * removing index 2 leaves [c, b], and true is returned because a was replaced.
     */
    public boolean setConditionExpressionAt(
        int index, ConditionExpression condition) {
            if (condition==null) return false;
            ConditionExpression replacement;
            int oldindex;
            if (conditions==null) conditions = new FLinkedList();
            oldindex = indexOfConditionExpression(condition);
            if (oldindex==index) return false;
            try {
                replacement = (ConditionExpression)conditions.set(index,condition);
                if (oldindex>-1) conditions.remove(oldindex);
                if (replacement!=condition) return true;
                else return false;
            } catch (IndexOutOfBoundsException ioobex) {
                return false;
            }
        }
    public boolean removeConditionExpressionAt(int index) {
        return 
            conditions==null || index<0 || 
            index>=conditions.size()?false:conditions.remove(index)!=null;
    }
    /**
     * Removes only when the element at that index is the same object as the given condition; equal
     * but distinct objects stay in place.
     */
    public boolean removeConditionExpressionIfAt (int index,ConditionExpression condition) {
        return 
            conditions==null || condition==null || index<0 || 
            index>=conditions.size()?false:
                (ConditionExpression)conditions.get(index)==condition?
                    removeConditionExpressionAt (index):false;
    }
    /**
     * A null condition starts the iterator at the beginning; so does a condition not in the list,
     * because indexOf returns -1 and the start becomes 0.
     */
    public ListIterator conditionExpressionIteratorAfter (ConditionExpression condition) {
        int index;
        ListIterator result;
        result = FEmptyListIterator.get();
        if (conditions!=null && condition!=null) {
            index = conditions.indexOf(condition)+1;
            result = conditions.listIterator(index);
        } else if (conditions!=null && condition==null) {
            result = conditions.listIterator(0);
        }
        return result;
    }
    /**
     * The index is clamped to 0..size: with three conditions, 7 starts at the end (3) and -2 at
     * the beginning (0).
     */
    public ListIterator conditionExpressionIteratorAt(int index) {
        return 
            conditions==null?FEmptyListIterator.get():
                conditions.listIterator(
                Math.max(0,Math.min(index,conditions.size()))
            );
    }
    public void setComplete(boolean complete) {
        this.complete = complete;
    }
    /**
     * @see setComplete
     */
    public boolean isComplete() {
        return complete;
    }
    private boolean complete;
    
    private FLinkedList conditions;
    public boolean setConvention(Convention convention) {
        if (this.convention!=convention) {
            this.convention = convention;
            return true;
        } else return false;
    }
    public Convention getConvention() {
        return convention;
    }
    private Convention convention;
    /**
     * Builds "#set(name := rhs)" from the statement variable's cache name and the cache name of
     * its value's operand; the right side is filled only when the operand is not equal to the
     * variable, and any missing part prints as null.
     */
    @Override
    public String toString() {
        Assignment statement;
        Variable variable;
        Literal name;
        TermWrapper root;
        Expressible rhs;
        Literal lvname;
        
        name = null;
        lvname = null;
        statement = getStatement();
        if (statement!=null) {
            variable = statement.getVariable();
            if (variable!=null) {
                name = variable.getCache();
                if (name!=null) {
                    root = statement.getValue();
                    if (root!=null) {
                        rhs = root.getOperand();
                        if (rhs!=null && !rhs.equals(variable)) {
                            lvname = rhs.getCache();
                            if (lvname==null || lvname.equals(name)) {
                            }
                        }
                    }
                }
            }
        }
        return "#set("+name+" := "+lvname+")";
    }
    /**
     * @see isEnabled
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    /**
     * @see setEnabled
     */
    public boolean isEnabled() {
        return enabled;
    }
    /**
     * Enabled by default; reset leaves this flag unchanged.
     */
    private boolean enabled = true;
    /**
     *  Clears the statement, the condition expressions and the convention.
     */
    public void reset() {
        setStatement(null);
        clearConditionExpressions();
        setConvention(null);
    }
}
