package com.velmetia.grammar.matcher;

import com.velmetia.conventions.rules.CaseConversionRule.CaseMode;
import com.velmetia.grammar.component.Component;

/**
 * Matches what another component matches, where each character has the case that a case
 * conversion gives; an inner component that is missing matches nothing.
 */
public final class MappedMatchResult extends DelegatingMatcher {

	private final CaseMode mode;

	private final Component inner;

	/**
	 * The characters read by this state.
	 */
	private int read;

	public MappedMatchResult(CaseMode mode, Component inner) {
		super(inner == null ? NeverMatcher.INSTANCE : inner);
		this.mode = mode;
		this.inner = inner == null ? NeverMatcher.INSTANCE : inner;
	}

	@Override
	public int advance(char[] chars, int offset, char c) {
		if (!mode.accepts(read++, c)) {
			return STEP_FAILED;
		}
		return inner.advance(chars, offset, c);
	}

	@Override
	public Component newState() {
		return new MappedMatchResult(mode, inner.newState());
	}
}
