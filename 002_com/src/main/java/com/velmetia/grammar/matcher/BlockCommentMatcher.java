/*
 * Matches text up to and including a block comment terminator. The shared singleton only answers
 * metadata queries. Each match uses a BlockCommentState from newState, which counts how many
 * terminator chars have just been seen and fails once the full terminator has appeared. reset
 * primes that counter from the chars around the start index.
 */
package com.velmetia.grammar.matcher;

import com.velmetia.obf.automaton.Node;
import com.velmetia.grammar.component.CharElement;
import com.velmetia.grammar.component.Component;
import com.velmetia.grammar.component.Reusable;
import com.velmetia.grammar.component.Exhaustible;
import com.velmetia.grammar.component.StatefulOnlyComponent;

/**
 * Matches a block comment, i.e. anything between {@code /*} and {@code *\/}
 */
public final class BlockCommentMatcher extends StatefulOnlyComponent implements CharElement, Reusable, Exhaustible {

	private static final long serialVersionUID = 1L;

	public static final Component INSTANCE = new BlockCommentMatcher();

	class BlockCommentState extends DelegatingMatcher implements CharElement, Exhaustible {

		private boolean terminated = false;
		private int matched = 0;
		/**
		 * Shift added to the offset passed to advance, so lookups read input at offset plus this
		 * value; reset sets it.
		 */
		private int offset;

		BlockCommentState() {
			super(BlockCommentMatcher.this);
		}

		public final int advance(char[] input, int offset, char c) {
			if (terminated) {
				return STEP_FAILED;
			}
			offset += this.offset;
			// Positions past the end of input give STEP_NONE and leave matched unchanged.
			if (offset >= input.length) {
				return STEP_NONE;
			}
			char k = input[offset];
			if (k == terminator[matched]) {
				matched++;
			} else if (k == terminator[0]) {
				matched = 1;
			} else {
				matched = 0;
			}
			// Once the whole terminator has been read, the state stays terminated and every later
			// call fails.
			if (matched == terminatorLength) {
				terminated = true;
				return STEP_FAILED;
			}
			// If the terminator is not complete, chars above space return STEP_NONE, and space and
			// control chars return 1.
			if (c > ' ') {
				return STEP_NONE;
			} else {
				return 1;
			}
		}

		public final void reset(int startIndex, char[] input) {
			this.terminated = false;
			this.matched = 0;
			// A '*' just before the start counts as the first terminator char, so matching begins
			// with matched at 1 and no shift.
			if (startIndex > 0 && input[startIndex - 1] == '*') {
				this.matched = 1;
				this.offset = 0;

			} else {
				this.offset = terminatorLength - 1;
				for (int i = 0; i < offset; ++i) {
					int j = advance(input, startIndex + i - offset, ' ');
					if (j == -1) {
						throw new RuntimeException();
					}
				}
			}
		}
	}

	private final char[] terminator = "*/".toCharArray();
	private final int terminatorLength = terminator.length;

	private BlockCommentMatcher() {
		// do nothing
	}

	@Override
	public Component newState() {
		return new BlockCommentState();
	}

	@Override
	protected Node buildAutomaton() {
		throw new UnsupportedOperationException();
	}

	@Override
	public final int minLength() {
		return 0;
	}

	@Override
	public boolean isNullable() {
		return true;
	}
}
