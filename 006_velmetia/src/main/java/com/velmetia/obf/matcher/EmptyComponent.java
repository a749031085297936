/*
 * Singleton component that consumes nothing: match always gives ZERO, its length is ZERO and it is
 * nullable. Because it is stateless, it serves as its own state.
 */
package com.velmetia.obf.matcher;

import com.velmetia.automaton.EndNode;
import com.velmetia.automaton.NonNullCharSet;
import com.velmetia.automaton.StateNode;
import com.velmetia.obf.component.Component2;
import com.velmetia.obf.component.StatelessComponent;

/**
 * Matches nothing.
 */
public final class EmptyComponent extends StatelessComponent {
    private static final long serialVersionUID = 1L;
    public static final Component2 INSTANCE = new EmptyComponent();

    // Singleton
    private EmptyComponent() {
    }

    @Override
    protected StateNode createAutomaton() {
        // The start node links straight to EndNode and also to a NonNullCharSet node, which loops
        // on itself before reaching EndNode.
        StateNode node = new StateNode(null);
        node.addChild(EndNode.getInstance());
        StateNode node2 = new StateNode(NonNullCharSet.getInstance());
        node.addChild(node2);
        node2.addChild(node2);
        node2.addChild(EndNode.getInstance());
        return node;
    }

    @Override
    public final int getLength() {
        return ZERO;
    }

    @Override
    public boolean isNullable() {
        return true;
    }

    @Override
    public final int match(char[] chars, int position, char c) {
        return ZERO;
    }

}
