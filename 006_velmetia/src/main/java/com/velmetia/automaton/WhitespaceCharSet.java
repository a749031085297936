/*
 * Defines whitespace as every code from 1 to 32, listed by buildChars and tested arithmetically by
 * contains, with one shared instance.
 */
package com.velmetia.automaton;

public class WhitespaceCharSet extends CharSet {
	private final static WhitespaceCharSet instance = new WhitespaceCharSet();
	protected WhitespaceCharSet() {}
	public static WhitespaceCharSet getInstance() {
		return instance;
	}
	@Override
	protected char[] buildChars() {
		// Fills codes 1 to 32 inclusive: result[0] is 1 and result[31] is the space character.
		char[] result = new char[32];
		for (int i = 1; i <= 32; i++) {
			result[i-1] = (char)i;
		}
		return result;
	}
	/**
	 * Same range without a table lookup: tab (9) gives true, 0 gives false, and no code above 32
	 * counts.
	 */
	public boolean contains(final char aChar) {
		return aChar<=' '&&aChar!=0;
	}
	public String toString() {
		return "\\ws";
	}
}
