package com.velmetia.automaton;

/**
 * The set of every character but NUL, listed as codes 1 to 256.
 */
public class NonNullCharSet extends CharSet {
	private final static NonNullCharSet instance = new NonNullCharSet();

	protected NonNullCharSet() {}

	public static NonNullCharSet getInstance() {
		return instance;
	}

	@Override
	protected char[] buildChars() {
		char[] result = new char[256];
		for (int i = 1; i < 257; i++) {
			result[i - 1] = (char) i;
		}
		return result;
	}

	@Override
	public boolean contains(final char aChar) {
		return aChar != 0;
	}
}
