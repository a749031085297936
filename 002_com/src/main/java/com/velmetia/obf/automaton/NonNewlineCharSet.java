/*
 * Shared set of the codes 1 to 256 except newline, stored as 255 entries.
 */
package com.velmetia.obf.automaton;

public class NonNewlineCharSet extends CharArraySet {

	private static final NonNewlineCharSet instance = new NonNewlineCharSet();

	protected NonNewlineCharSet() {
	}

	public static NonNewlineCharSet getInstance() {
		return instance;
	}

	@Override
	protected char[] buildChars() {
		boolean newline = false;
		final char[] ret = new char[255];
		// Once newline is skipped, each later code moves back one slot: code 11 goes to index 9
		// and code 256 to index 254.
		for (int ci = 1; ci < 257; ci++) {
			final char c = (char) ci;
			if (c == CharMatcher.NEWLINE)
				newline = true;
			else
				ret[newline ? ci - 2 : ci - 1] = c;
		}

		return ret;
	}

	@Override
	public boolean matches(final char candidate) {
		return candidate != CharMatcher.NUL && candidate != CharMatcher.NEWLINE;
	}
}
