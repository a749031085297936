/*
 * Runs all child components side by side on the same chars. A SequenceState holds one state per
 * child, created when the SequenceState is built. advance fails as soon as any child fails and
 * otherwise returns the largest positive child result. reset is forwarded to each child state that
 * is a CharElement.
 */
package com.velmetia.grammar.matcher;

import com.velmetia.grammar.component.CharElement;
import com.velmetia.grammar.component.Component;
import com.velmetia.grammar.component.CompositeComponent;
import com.velmetia.grammar.component.ParseResult;
import com.velmetia.logic.TriState;

public final class SequenceMatcher extends CompositeComponent {

	private static final long serialVersionUID = 1L;

	class SequenceState extends DelegatingMatcher implements CharElement, ParseResult {

		private final Component[] states;

		public SequenceState() {
			super(SequenceMatcher.this);
			// Child states are created from the list as it stands now, so components added later
			// do not reach existing states.
			int size = components.size();
			this.states = new Component[size];
			for (int i = 0; i < size; ++i) {
				states[i] = components.get(i).newState();
			}
		}

		@Override
		public int advance(char[] input, int offset, char c) {
			// For example, child results 2, 0 and 1 give 2. Results 2 then -1 return STEP_FAILED
			// at once, and later children are not advanced.
			int min = 0;
			for (Component state : states) {
				int result = state.advance(input, offset, c);
				switch (result) {
				case STEP_FAILED:
					return STEP_FAILED;

				case STEP_NONE:
					continue;

				default:
					min = Math.max(min, result);
					continue;
				}
			}
			return min;
		}

		public TriState evaluate(char[] input, boolean wholeInput) {
			return SequenceMatcher.this.evaluate(input, wholeInput);
		}

		public void reset(int startIndex, char[] input) {
			for (Component state : states) {
				if (state instanceof CharElement) {
					((CharElement) state).reset(startIndex, input);
				}
			}
		}
	}

	@Override
	public Component newState() {
		return new SequenceState();
	}

	/**
	 * Takes the largest child minimum and skips children reporting 0; a child reporting -1 makes
	 * the whole result -1. For example, minimums 3, 0 and 5 give 5.
	 */
	@Override
	public final int computeMinLength() {
		int max = 0;
		for (Component dc : components) {
			int l = dc.minLength();
			switch (l) {
			case -1:
				return -1;
			case 0:
				continue;
			default:
				max = Math.max(max, l);
				continue;
			}
		}
		return max;
	}

	@Override
	protected boolean computeNullable() {
		for (Component dc : components) {
			if (!dc.isNullable()) {
				return false;
			}
		}
		return true;
	}

	public TriState evaluate(char[] input, boolean wholeInput) {
		if (!terminal) {
			return TriState.UNDEFINED;
		}
		return TriState.UNDEFINED;
	}

}
