/*
 * Base for stateful matcher objects. Everything except match is forwarded to the template
 * component, so a state reports its template's length, nullability and automaton.
 */
package com.velmetia.obf.matcher;

import com.velmetia.automaton.StateNode;
import com.velmetia.obf.component.Component2;

public abstract class DelegatingComponent implements Component2 {

    private final Component2 delegate;

    public DelegatingComponent(Component2 delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean isNullable() {
        return delegate.isNullable();
    }

    @Override
    public StateNode getAutomaton() {
        return delegate.getAutomaton();
    }

    @Override
    public int getLength() {
        return delegate.getLength();
    }

    /**
     * Returns a fresh state from the template, not a copy of this state's progress.
     */
    @Override
    public Component2 createStateful() {
        return delegate.createStateful();
    }

}
