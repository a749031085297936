/*
 * Matches one fixed char array. advance on a MatchState consumes the chars in order and returns
 * how many remain; it fails on a mismatch or after all chars are consumed. The automaton is a
 * chain of single-char nodes ending at the end node. evaluate compares a whole input with the
 * array.
 */
package com.velmetia.grammar.matcher;

import com.velmetia.obf.automaton.EndNode;
import com.velmetia.obf.automaton.Node;
import com.velmetia.obf.automaton.SingleCharMatcher;
import com.velmetia.grammar.component.Component;
import com.velmetia.grammar.component.Bounded;
import com.velmetia.grammar.component.ParseResult;
import com.velmetia.grammar.component.Exhaustible;
import com.velmetia.grammar.component.StatefulOnlyComponent;
import com.velmetia.logic.TriState;

import java.util.Arrays;

/**
 * Matches a contiguous sequence of chars.
 */
public final class CharSequenceMatcher extends StatefulOnlyComponent implements ParseResult, Exhaustible, Bounded {

	private static final long serialVersionUID = 1L;

	class MatchState extends DelegatingMatcher implements ParseResult, Exhaustible, Bounded {

		int matched = 0;

		MatchState() {
			super(CharSequenceMatcher.this);
		}

		@Override
		public final int advance(char[] input, int offset, char c) {
			// Once the full array has been matched, any further char fails.
			if (matched >= chars.length) {
				return STEP_FAILED;
			}
			if (c == chars[matched]) {
				++matched;
				// Returns how many chars are still to match. For "abc", 'a' returns 2 and 'c'
				// returns 0, the same value as STEP_NONE.
				return chars.length - matched;
			}
			return STEP_FAILED;
		}


		/**
		 * Delegates to the outer matcher, so every state evaluates exactly as the component does.
		 */
		public TriState evaluate(char[] input, boolean wholeInput) {
			return CharSequenceMatcher.this.evaluate(input, wholeInput);
		}

	}

	private final char[] chars;
	private final boolean emptyAllowed;

	public CharSequenceMatcher(char[] chars, boolean emptyAllowed) {
		this.emptyAllowed = emptyAllowed;
		this.chars = chars;
	}

	@Override
	protected Node buildAutomaton() {
		// The start node has a null char set, and each following node holds one char of the array.
		Node start = new Node(null);
		Node current = start;
		for (char c : chars) {
			SingleCharMatcher cset = SingleCharMatcher.of(c);
			Node node = new Node(cset);
			current.addChild(node);
			current = node;
		}
		current.addChild(EndNode.getInstance());
		return start;
	}

	@Override
	public final int minLength() {
		// When emptyAllowed is set, the minimum length reported is 0 whatever the length of chars.
		return emptyAllowed ? 0 : chars.length;
	}

	@Override
	public boolean isNullable() {
		return false;
	}

	@Override
	public TriState evaluate(char[] input, boolean wholeInput) {
		// Results invert with wholeInput. An exact match gives FALSE when wholeInput is true and
		// TRUE otherwise; a mismatch gives the reverse.
		if (Arrays.equals(input, chars)) {
			return wholeInput ? TriState.FALSE : TriState.TRUE;
		} else {
			return wholeInput ? TriState.TRUE : TriState.FALSE;
		}
	}

	@Override
	public Component newState() {
		return new MatchState();
	}

}
