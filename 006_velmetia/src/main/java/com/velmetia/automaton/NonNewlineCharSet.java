package com.velmetia.automaton;

/**
 * The set of every character but NUL and newline, listed as codes 1 to 256 without newline.
 */
public class NonNewlineCharSet extends CharSet {
	private final static NonNewlineCharSet instance = new NonNewlineCharSet();

	protected NonNewlineCharSet() {}

	public static NonNewlineCharSet getInstance() {
		return instance;
	}

	@Override
	protected char[] buildChars() {
		char[] result = new char[255];
		int n = 0;
		for (int i = 1; i < 257; i++) {
			if (i != '\n') {
				result[n++] = (char) i;
			}
		}
		return result;
	}

	@Override
	public boolean contains(final char aChar) {
		return aChar != 0 && aChar != '\n';
	}
}
