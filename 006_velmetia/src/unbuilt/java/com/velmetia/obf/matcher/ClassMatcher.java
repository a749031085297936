/*
 * Matches characters through a CharMatcher taken from the lexer of the given options' syntax, with
 * a separate CharMatcher for each state. The match mode is read from the plugin preferences when
 * the template is built, so later changes to the preferences do not affect it.
 */
package com.velmetia.obf.matcher;

import com.velmetia.automaton.EndNode;
import com.velmetia.automaton.NonNullCharSet;
import com.velmetia.automaton.StateNode;
import com.velmetia.obf.reverse.persistence.ReversePlugin;
import com.velmetia.obf.settings.ConnectionGroup;
import com.velmetia.obf.component.UnmatchableComponent;
import com.velmetia.obf.component.Component2;
import com.velmetia.obf.lexer.matching.CharMatcher;

public final class ClassMatcher extends UnmatchableComponent {
    private static final long serialVersionUID = 1L;
    private final int mode;
    private final ConnectionGroup options;

    class ClassState extends DelegatingComponent {
        private final CharMatcher charSet;

        ClassState() {
            super(ClassMatcher.this);
            charSet = options.getSyntax().getLexer().createMatcher(false, true);
        }

        @Override
        public final int match(char[] chars, int position, char c) {
            int result = charSet.match(c, chars, position);
            // In mode 1, a character at or below space that the CharMatcher scored ZERO, such as a
            // space or tab, is counted as ONE.
            if (mode == 1) {
                if (result == ZERO && c <= ' ') {
                    return ONE;
                }
            }
            return result;
        }
    }

    public ClassMatcher(ConnectionGroup options) {
        this.options = options;
        mode = ReversePlugin.getInstance().getGeneratorContext().getPreferences()
                .getMatchMode();
    }

    @Override
    protected StateNode createAutomaton() {
        // A single NonNullCharSet node that loops on itself and leads to EndNode.
        StateNode node = new StateNode(NonNullCharSet.getInstance());
        node.addChild(node);
        node.addChild(EndNode.getInstance());
        return node;
    }

    @Override
    public Component2 createStateful() {
        return new ClassState();
    }

    @Override
    public final int getLength() {
        return ZERO;
    }

    @Override
    public boolean isNullable() {
        return false;
    }

}
