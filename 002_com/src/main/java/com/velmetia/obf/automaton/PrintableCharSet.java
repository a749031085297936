/*
 * Shared set of the codes 33 to 256, stored as 224 entries, so space and control codes are left
 * out.
 */
package com.velmetia.obf.automaton;

public class PrintableCharSet extends CharArraySet {

	private static final PrintableCharSet instance = new PrintableCharSet();

	protected PrintableCharSet() {
	}

	public static PrintableCharSet getInstance() {
		return instance;
	}

	@Override
	protected char[] buildChars() {
		final char[] ret = new char[256 - 33 + 1];
		// The index is the code minus 33: '!' (33) goes to 0 and 256 goes to 223.
		for (int ci = 33; ci < 257; ci++)
			ret[ci - 32 - 1] = (char) ci;

		return ret;
	}

	@Override
	public boolean matches(final char candidate) {
		return candidate > CharMatcher.SPACE && candidate < 257;
	}
}
