/*
 * Matches the body of a block comment one character at a time until the two-character closing
 * sequence is read. The singleton INSTANCE is a template. Each createStateful call gives a fresh
 * BlockCommentState that holds the match progress. prepare must set that state up before match is
 * called, because match reads the buffer shifted by the offset that prepare chooses.
 */
package com.velmetia.obf.matcher;

import com.velmetia.automaton.StateNode;
import com.velmetia.obf.component.Component2;
import com.velmetia.obf.component.Ignorable;
import com.velmetia.obf.component.Preparable;
import com.velmetia.obf.component.Skippable;
import com.velmetia.obf.component.UnmatchableComponent;

/**
 * A block comment matcher.
 * <p>
 * A stateful instance stops matching once the closing "*&#47;" has been read.
 */
public final class BlockComment extends UnmatchableComponent implements
        Preparable, Ignorable, Skippable {
    public static final Component2 INSTANCE = new BlockComment();

    private final char[] closing = "*/".toCharArray();
    private final int length = closing.length;
    private static final long serialVersionUID = 1L;

    class BlockCommentState extends DelegatingComponent implements Preparable,
            Skippable {

        private boolean ended = false;
        private int pos = 0;
        private int offset;

        BlockCommentState() {
            super(BlockComment.this);
        }

        @Override
        public final int match(char[] chars, int position, char c) {
            if (ended) {
                return NONE;
            }
            position += offset;
            if (position >= chars.length) {
                return ZERO;
            }
            char charInBuffer = chars[position];
            if (charInBuffer == closing[pos]) {
                pos++;
            } else if (charInBuffer == closing[0]) {
                pos = 1;
            } else {
                pos = 0;
            }
            if (pos == length) {
                ended = true;
                return NONE;
            } else {
                // While still inside the comment, the result depends on c and not on the buffer
                // character: ONE for c at or below space, ZERO otherwise.
                return c <= ' ' ? ONE : ZERO;
            }

        }

        @Override
        public final void prepare(int offset, char[] chars) {
            // A '*' just before the offset counts as already matched, so a '/' that follows ends
            // the comment at once.
            if (offset > 0 && chars[offset - 1] == '*') {
                // there is a partially matched '*' at offset - 1
                pos = 1;
                this.offset = 0;
            } else {
                // Otherwise reads run one character ahead: the loop feeds chars[offset] through
                // match, and later match calls at position p read chars[p + 1].
                this.offset = length - 1;
                for (int i = 0; i < this.offset; i++) {
                    // Reaching the closing during this priming throws a RuntimeException.
                    if (match(chars, offset + i - this.offset, ' ') == NONE) {
                        throw new RuntimeException();
                    }
                }
            }
        }
    }

    private BlockComment() {
    }

    @Override
    public Component2 createStateful() {
        return new BlockCommentState();
    }

    @Override
    protected StateNode createAutomaton() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final int getLength() {
        return 0;
    }

    @Override
    public boolean isNullable() {
        return true;
    }

}
