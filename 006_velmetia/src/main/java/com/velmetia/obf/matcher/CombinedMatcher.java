/*
 * Runs several child components in step over the same input. Each CombinedState makes its own
 * stateful copy of every child when it is constructed, forwards prepare to the copies that are
 * Preparable, and merges their per-character results. The template derives its length and
 * nullability from the children in the same way.
 */
package com.velmetia.obf.matcher;

import com.velmetia.obf.component.Component2;
import com.velmetia.obf.component.CompositeComponent;
import com.velmetia.obf.component.Lookahead;
import com.velmetia.obf.component.Preparable;
import com.velmetia.obf.rules.ConditionOutcome;

/**
 * Combines several components: a stateful instance fails as soon as any child
 * fails, otherwise it asks for the largest length any child asks for.
 */
public final class CombinedMatcher extends CompositeComponent {
    private static final long serialVersionUID = 1L;

    class CombinedState extends DelegatingComponent implements Preparable,
            Lookahead {
        private final Component2[] components;

        public CombinedState() {
            super(CombinedMatcher.this);
            // Children are copied once, here, so children added to the matcher later are not seen
            // by states that already exist.
            final int size = children.size();
            components = new Component2[size];
            for (int i = 0; i < size; i++) {
                components[i] = children.get(i).createStateful();
            }
        }

        @Override
        public int match(char[] chars, int position, char c) {
            int length = ZERO;
            int tmp;

            for (final Component2 cc : components) {
                tmp = cc.match(chars, position, c);
                // The first NONE stops the loop, so later children are not called for this
                // character. Otherwise the largest positive result wins: for example, results
                // ZERO, 3 and 1 give 3, and all ZERO gives ZERO.
                switch (tmp) {
                    case NONE:
                        return NONE;
                    case ZERO:
                        break;
                    default:
                        length = Math.max(length, tmp);
                }
            }
            return length;
        }

        @Override
        public ConditionOutcome lookahead(char[] chars, boolean negated) {
            // States answer lookahead through the template, so their own progress plays no part.
            return CombinedMatcher.this.lookahead(chars, negated);
        }

        @Override
        public void prepare(int offset, char[] chars) {
            for (Component2 cc : components) {
                if (cc instanceof Preparable) {
                    ((Preparable) cc).prepare(offset, chars);
                }
            }

        }

    }

    @Override
    public Component2 createStateful() {
        return new CombinedState();
    }

    /**
     * The largest length amongst the children, or NONE if any child has no
     * length.
     */
    @Override
    public final int computeLength() {
        // The same merge over getLength: child lengths 0, 4 and 2 give 4, and any child length of
        // NONE gives NONE.
        int len = 0;
        int tmp;
        for (final Component2 element : children) {
            tmp = element.getLength();
            switch (tmp) {
                case NONE:
                    return NONE;
                case ZERO:
                    break;
                default:
                    len = Math.max(len, tmp);
            }
        }
        return len;
    }

    @Override
    protected boolean computeNullable() {
        // Nullable only when every child is nullable.
        for (Component2 cm : children) {
            if (!cm.isNullable()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ConditionOutcome lookahead(char[] chars, boolean negated) {
        if (!assertionOnly) {
            return ConditionOutcome.UNDECIDED;
        }
        return ConditionOutcome.UNDECIDED;
    }
}
