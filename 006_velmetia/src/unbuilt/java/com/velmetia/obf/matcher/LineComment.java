/*
 * Matches the body of a line comment one character at a time through a CharMatcher taken from the
 * lexer of the options' syntax. Each LineCommentState gets its own CharMatcher. The template has
 * no automaton and reports a length of 1.
 */
package com.velmetia.obf.matcher;

import com.velmetia.automaton.StateNode;
import com.velmetia.obf.settings.ConnectionGroup;
import com.velmetia.obf.component.AtomicComponent;
import com.velmetia.obf.component.Component2;
import com.velmetia.obf.component.Skippable;
import com.velmetia.obf.component.UnmatchableComponent;
import com.velmetia.obf.lexer.matching.CharMatcher;

/**
 * A line comment matcher.
 */
public final class LineComment extends UnmatchableComponent implements
        Skippable, AtomicComponent {
    private final ConnectionGroup options;
    private static final long serialVersionUID = 1L;

    class LineCommentState extends DelegatingComponent implements Skippable {
        private final CharMatcher charMatcher;
        private boolean ended = false;

        LineCommentState() {
            super(LineComment.this);
            charMatcher = options.getSyntax().getLexer()
                    .createMatcher(false, true);
        }

        @Override
        public int match(char[] chars, int position, char c) {
            int result = charMatcher.match(c, chars, position);
            // Any non-ZERO result from the CharMatcher is passed through unchanged, before the
            // newline check is made.
            if (result != ZERO) {
                return result;
            }
            // Otherwise a newline gives ZERO and any other character gives ONE.
            if (c == '\n') {
                ended = true;
                return ZERO;
            } else {
                return ONE;
            }
        }
    }

    public LineComment(ConnectionGroup options) {
        this.options = options;
    }

    @Override
    protected StateNode createAutomaton() {
        // Because of this, getAutomaton on this component, and anything that asks for its
        // automaton, throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public final int getLength() {
        return 1;
    }

    @Override
    public boolean isNullable() {
        return false;
    }

    @Override
    public Component2 createStateful() {
        return new LineCommentState();
    }

}
