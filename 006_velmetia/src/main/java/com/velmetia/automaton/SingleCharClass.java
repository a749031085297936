package com.velmetia.automaton;

import gnu.trove.TIntObjectHashMap;

/**
 * The set holding one character. Instances are shared per character.
 */
public final class SingleCharClass extends CharSet {

	private static final TIntObjectHashMap<SingleCharClass> instances = new TIntObjectHashMap<SingleCharClass>();

	private final char ch;

	private SingleCharClass(final char ch) {
		this.ch = ch;
	}

	public static synchronized SingleCharClass of(final char ch) {
		SingleCharClass instance = instances.get(ch);
		if (instance == null) {
			instance = new SingleCharClass(ch);
			instances.put(ch, instance);
		}
		return instance;
	}

	public char getChar() {
		return ch;
	}

	@Override
	protected char[] buildChars() {
		return new char[] { ch };
	}

	@Override
	public boolean contains(final char aChar) {
		return aChar == ch;
	}
}
