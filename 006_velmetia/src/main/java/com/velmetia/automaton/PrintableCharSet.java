package com.velmetia.automaton;

/**
 * The set of the characters above space, listed as codes 33 to 256.
 */
public class PrintableCharSet extends CharSet {
	private final static PrintableCharSet instance = new PrintableCharSet();

	protected PrintableCharSet() {}

	public static PrintableCharSet getInstance() {
		return instance;
	}

	@Override
	protected char[] buildChars() {
		char[] result = new char[224];
		for (int i = 33; i < 257; i++) {
			result[i - 33] = (char) i;
		}
		return result;
	}

	@Override
	public boolean contains(final char aChar) {
		return aChar > ' ' && aChar < 257;
	}
}
