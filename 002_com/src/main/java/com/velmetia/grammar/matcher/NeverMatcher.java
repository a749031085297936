/*
 * Stateless singleton that fails on every char: advance always returns STEP_FAILED, and the
 * automaton is just the end node. evaluate treats null or empty input as the matching case.
 */
package com.velmetia.grammar.matcher;

import com.velmetia.obf.automaton.EndNode;
import com.velmetia.obf.automaton.Node;
import com.velmetia.grammar.component.Component;
import com.velmetia.grammar.component.Bounded;
import com.velmetia.grammar.component.ParseResult;
import com.velmetia.grammar.component.Exhaustible;
import com.velmetia.grammar.component.StatelessComponent;
import com.velmetia.logic.TriState;

/**
 * Never succeeds.
 */
public final class NeverMatcher extends StatelessComponent implements ParseResult, Exhaustible, Bounded {

	private static final long serialVersionUID = 1L;

	public static final Component INSTANCE = new NeverMatcher();

	private NeverMatcher() {
		// do nothing
	}

	@Override
	protected Node buildAutomaton() {
		return EndNode.getInstance();
	}

	@Override
	public final int advance(char[] input, int offset, char c) {
		return STEP_FAILED;
	}

	@Override
	public final int minLength() {
		// Minimum length is 0 even though the matcher is not nullable.
		return 0;
	}

	@Override
	public boolean isNullable() {
		return false;
	}

	@Override
	public TriState evaluate(char[] input, boolean wholeInput) {
		// Null or empty input gives FALSE when wholeInput is true and TRUE otherwise; any other
		// input gives the reverse. This is the same inverted convention as
		// CharSequenceMatcher.evaluate.
		if (input == null || input.length == 0) {
			return wholeInput ? TriState.FALSE : TriState.TRUE;
		} else {
			return wholeInput ? TriState.TRUE : TriState.FALSE;
		}
	}
}
