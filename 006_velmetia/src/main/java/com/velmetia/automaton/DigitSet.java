package com.velmetia.automaton;

/**
 * The set of the decimal digits.
 */
public class DigitSet extends CharSet {
	private final static DigitSet instance = new DigitSet();

	protected DigitSet() {}

	public static DigitSet getInstance() {
		return instance;
	}

	@Override
	protected char[] buildChars() {
		char[] result = new char[10];
		for (int i = '0'; i <= '9'; i++) {
			result[i - '0'] = (char) i;
		}
		return result;
	}

	@Override
	public boolean contains(final char aChar) {
		return aChar >= '0' && aChar <= '9';
	}
}
