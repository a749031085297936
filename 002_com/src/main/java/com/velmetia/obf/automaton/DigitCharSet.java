/*
 * Shared set of the ten digits '0' to '9'.
 */
package com.velmetia.obf.automaton;

public class DigitCharSet extends CharArraySet {

	private static final DigitCharSet instance = new DigitCharSet();

	protected DigitCharSet() {
	}

	public static DigitCharSet getInstance() {
		return instance;
	}

	@Override
	protected char[] buildChars() {
		final char[] ret = new char[10];
		// Each digit goes to its offset from '0', so '7' lands at index 7.
		for (int ci = CharMatcher.ZERO; ci <= CharMatcher.NINE; ci++)
			ret[ci - CharMatcher.ZERO] = (char) ci;

		return ret;
	}

	@Override
	public boolean matches(final char candidate) {
		// A range test replaces the array scan and accepts the same ten characters.
		return candidate <= CharMatcher.NINE && candidate >= CharMatcher.ZERO;
	}
}
