/*
 * Base for components built from child components. Children are added one at a time, and after
 * each add the subclass recomputes nullability and length while this class records whether every
 * child is a Lookahead. It cannot match directly, since it extends UnmatchableComponent, so
 * subclasses supply a stateful form.
 */
package com.velmetia.obf.component;

import com.velmetia.automaton.EndNode;
import com.velmetia.automaton.NonNullCharSet;
import com.velmetia.automaton.StateNode;
import com.velmetia.obf.matcher.EmptyComponent;

import java.util.LinkedList;
import java.util.List;

public abstract class CompositeComponent extends UnmatchableComponent implements
        Preparable, Lookahead {
    private static final long serialVersionUID = 1L;
    protected final List<Component2> children = new LinkedList<Component2>();
    private boolean nullable;
    private int length;
    protected boolean assertionOnly;

    public void addChild(Component2 child) {
        if (child instanceof EmptyComponent) {
            // empty components contribute nothing
            return;
        }
        children.add(child);
        // All three flags are recomputed in full on every add; before the first add they stay
        // false and zero.
        nullable = computeNullable();
        length = computeLength();
        assertionOnly = computeAssertionOnly();
    }

    protected abstract boolean computeNullable();

    protected abstract int computeLength();

    private boolean computeAssertionOnly() {
        for (Component2 child : children) {
            if (!(child instanceof Lookahead)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The live list is returned, and adding through it skips the recomputation done in addChild.
     */
    public List<Component2> getChildren() {
        return children;
    }

    @Override
    protected StateNode createAutomaton() {
        StateNode node = new StateNode(NonNullCharSet.getInstance());
        node.addChild(node);
        node.addChild(EndNode.getInstance());
        return node;
    }

    @Override
    public boolean isNullable() {
        return nullable;
    }

    @Override
    public int getLength() {
        return length;
    }
}
