/*
 * Matcher for exactly one character, interned so that of returns the same instance for the same
 * character. Its applyTo either creates a transition for that character or splits the one already
 * in the table, then configures it.
 */
package com.velmetia.obf.automaton;

import com.velmetia.ast.TreeNode;
import com.velmetia.fragment.FragmentSequence;

import gnu.trove.TIntObjectHashMap;

public final class SingleCharMatcher extends CharMatcher {
	/**
	 * Shared by all callers and filled lazily by of.
	 */
	private static TIntObjectHashMap<SingleCharMatcher> instances = new TIntObjectHashMap<SingleCharMatcher>();

	private char ch;

	protected SingleCharMatcher(final char ch) {
		this.ch = ch;
	}

	public char getChar() {
		return ch;
	}

	public static SingleCharMatcher of(final char ch) {
		SingleCharMatcher instance = instances.get(ch);
		if (instance == null) {
			instance = new SingleCharMatcher(ch);
			instances.put(ch, instance);
		}

		return instance;
	}

	@Override
	public void applyTo(final StateMachine machine, final State source,
			final TreeNode start, final Node node, final TreeNode end,
			final FragmentSequence<?> transition) {
		final Transition2[] targets = source.getTransitionTable();
		Transition2 tr = targets[ch];
		// Unlike the set matchers, a new transition here covers only this one character.
		if (tr == null) {
			tr = machine.createTransition(source, start, node.getIndex());
			tr.registerChar(ch, targets);
		} else
			tr.split(this);

		machine.configureTransition(tr, start, node, end, transition);
	}

	@Override
	public boolean matches(final char candidate) {
		if (ch == candidate)
			return true;

		return false;
	}

	@Override
	public String toString() {
		// Codes up to 32, space included, print as numbers.
		if (ch <= 32)
			return String.valueOf((int) ch);
		else
			return new StringBuilder().append("'")
					.append(ch).append("'").toString();
	}

	@Override
	public boolean equals(final Object o) {
		if (o instanceof SingleCharMatcher)
			if (ch == ((SingleCharMatcher) o).ch)
				return true;
			else
				return false;
		else
			return false;
	}

	@Override
	public int hashCode() {
		// Example: 'A' (65) gives 65*256+37 = 16677. Equal chars give equal hashes, which is
		// consistent with equals.
		return (ch << 8) + 37;
	}
}
