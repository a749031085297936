/*
 * An undo context that groups other undo contexts. An operation tagged with a member, or with a
 * context that matches a member in either direction, is also treated as belonging to this one.
 * Children are added without duplicates into a list created on first use. Equality and hashing
 * look only at the children, so the label never affects them.
 */
package com.velmetia.editing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.UndoContext;

public final class CompositeUndoContext extends UndoContext {
    
    private final String label;
    /**
     * Stays null until the first addChild, and every reader treats null the same as an empty list.
     */
    private List<IUndoContext> children;
    
    public CompositeUndoContext() {
        super();
        this.label = null;
    }
    
    /**
     * Construct with the given context name.
     */
    public CompositeUndoContext(String label) {
        super();
        this.label = label;
    }

    @Override
    public String getLabel() {
        if (label != null) return label;
        return super.getLabel();
    }
    
    public void addChild(IUndoContext child) {
        if (children == null) {
            children = new ArrayList<IUndoContext>(2);
        }
        if (!children.contains(child)) {
            children.add(child);
        }
    }
    
    public void removeChild(IUndoContext child) {
        if (children != null) children.remove(child);
    }
    
    @Override
    public boolean matches(IUndoContext context) {
        if (context == this) return true;
        if (children != null) {
            for (IUndoContext c : children) {
                // The check runs both ways. A child that is itself a composite counts as a match,
                // and so does a given context that is a composite holding the child.
                if ((c == context) || c.matches(context) || context.matches(c)) return true;
            }
        }
        return equals(context);
    }
    
    @Override
    public String toString() {
        return getLabel();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Summing the hashes makes the result independent of child order, which matches equals
        // comparing the children as sets.
        result = prime * result + sumOfHashes(children);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        CompositeUndoContext other = (CompositeUndoContext) obj;
        return containSameElements(children, other.children);
    }
    
    private static boolean containSameElements(Collection<?> c1, Collection<?> c2) {
        if (c1 == c2) return true;
        // A null list equals an empty one. For example, a composite whose only child was removed
        // equals a freshly built composite.
        if (c1 == null) return c2.isEmpty();
        if (c2 == null) return c1.isEmpty();
        return c1.containsAll(c2) && c2.containsAll(c1);
    }
    
    private static int sumOfHashes(Collection<?> collection) {
        int sum = 0;
        if (collection != null) for (Object object : collection) if (object != null) sum += object.hashCode();
        return sum;
    }
}
