/*
 * Matches a fixed character sequence. The template builds a chain automaton and answers
 * whole-array lookahead checks. Each LiteralState walks the sequence one input character at a
 * time, keeps its index, and reports how many characters remain.
 */
package com.velmetia.obf.matcher;

import com.velmetia.automaton.EndNode;
import com.velmetia.automaton.SingleCharClass;
import com.velmetia.automaton.StateNode;
import com.velmetia.obf.component.AtomicComponent;
import com.velmetia.obf.component.Component2;
import com.velmetia.obf.component.Lookahead;
import com.velmetia.obf.component.Skippable;
import com.velmetia.obf.component.UnmatchableComponent;
import com.velmetia.obf.rules.ConditionOutcome;

import java.util.Arrays;

public final class LiteralMatcher extends UnmatchableComponent implements
        Lookahead, Skippable, AtomicComponent {
    /**
     * Stored as passed, without a copy.
     */
    private final char[] value;
    private final boolean zeroWidth;
    private static final long serialVersionUID = 1L;

    class LiteralState extends DelegatingComponent implements Lookahead,
            Skippable, AtomicComponent {
        int pos = 0;

        LiteralState() {
            super(LiteralMatcher.this);
        }

        @Override
        public final int match(char[] chars, int position, char c) {
            // Once the whole value has been consumed, any further character fails.
            if (pos >= value.length) {
                return NONE;
            }
            if (c == value[pos]) {
                pos++;
                // Returns the count still to match: for the value "ab", 'a' gives 1, then 'b'
                // gives ZERO, then any further character gives NONE.
                return value.length - pos;
            } else {
                return NONE;
            }
        }

        @Override
        public ConditionOutcome lookahead(char[] chars, boolean negated) {
            return LiteralMatcher.this.lookahead(chars, negated);
        }
    }

    public LiteralMatcher(char[] value, boolean zeroWidth) {
        this.zeroWidth = zeroWidth;
        this.value = value;
    }

    @Override
    protected StateNode createAutomaton() {
        StateNode start = new StateNode(null);
        StateNode s = start;
        // Adds one node per character, in order; an empty value links the start node straight to
        // EndNode.
        for (char c : value) {
            final SingleCharClass cs = SingleCharClass.of(c);
            final StateNode node = new StateNode(cs);
            s.addChild(node);
            s = node;
        }
        s.addChild(EndNode.getInstance());
        return start;
    }

    @Override
    public final int getLength() {
        // A zero-width literal reports length ZERO, even though LiteralState.match still steps
        // through its characters.
        return zeroWidth ? ZERO : value.length;
    }

    @Override
    public boolean isNullable() {
        return false;
    }

    @Override
    public ConditionOutcome lookahead(char[] chars, boolean negated) {
        // The array must equal the value in full; negated swaps MATCH and NO_MATCH.
        if (Arrays.equals(chars, value)) {
            return negated ? ConditionOutcome.NO_MATCH : ConditionOutcome.MATCH;
        } else {
            return negated ? ConditionOutcome.MATCH : ConditionOutcome.NO_MATCH;
        }
    }

    @Override
    public Component2 createStateful() {
        return new LiteralState();
    }

}
