/*
 * Shared set of every code from 1 to 256.
 */
package com.velmetia.obf.automaton;

public class NonNullCharSet extends CharArraySet {

	private static final NonNullCharSet instance = new NonNullCharSet();

	protected NonNullCharSet() {
	}

	public static NonNullCharSet getInstance() {
		return instance;
	}

	@Override
	protected char[] buildChars() {
		final char[] ret = new char[256];
		// Code 1 goes to index 0 and code 256 to index 255.
		for (int ci = 1; ci < 257; ci++)
			ret[ci - 1] = (char) ci;

		return ret;
	}

	@Override
	public boolean matches(final char candidate) {
		return candidate != CharMatcher.NUL;
	}
}
