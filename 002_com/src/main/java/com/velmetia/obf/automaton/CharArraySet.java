/*
 * Matches characters from a fixed array that a subclass builds once, and uses that array to add
 * transitions to a state, to print compact ranges and to compare matchers. Characters without a
 * transition share one new transition, and characters that already have one keep it after it is
 * split.
 */
package com.velmetia.obf.automaton;

import com.velmetia.ast.TreeNode;
import com.velmetia.fragment.FragmentSequence;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public abstract class CharArraySet extends CharMatcher {

	private final char[] chars;

	private int hash;

	/**
	 * buildChars runs from this constructor before subclass fields are set, so an override must
	 * not read its own instance fields.
	 */
	protected CharArraySet() {
		this.chars = buildChars();
	}

	@Override
	public void applyTo(final StateMachine machine, final State source,
			final TreeNode start, final Node node, final TreeNode end,
			final FragmentSequence<?> transition) {
		final Transition2[] targets = source.getTransitionTable();
		// Created only for the first unmapped character, so every unmapped character of the set
		// ends up on this one transition.
		Transition2 singleTr = null;

		// Insertion-ordered, so a transition that several characters reach is configured only
		// once, even though split runs once per character.
		final Set<Transition2> pairs = new LinkedHashSet<Transition2>();

		for (final char val : chars) {
			Transition2 tr = targets[val];
			if (tr == null) {
				if (singleTr == null)
					singleTr = machine.createTransition(source, start,
							node.getIndex());
				tr = singleTr;
				singleTr.registerChar(val, targets);
			} else
				tr.split(this);

			pairs.add(tr);
		}

		for (final Transition2 tr : pairs)
			machine.configureTransition(tr, start, node, end, transition);
	}

	protected abstract char[] buildChars();

	@Override
	public boolean matches(final char candidate) {
		for (final char val : chars)
			if (val == candidate)
				return true;

		return false;
	}

	@Override
	public String toString() {
		return toRangeString(chars);
	}

	public static String toRangeString(final char[] chars) {
		final StringBuilder buf = new StringBuilder();

		// MIN_VALUE means no character has been seen yet; no char can equal it or be one above it.
		int predecessor = Integer.MIN_VALUE;
		boolean rangeOpen = false;

		for (int idx = 0; idx < chars.length; idx++) {
			final char c = chars[idx];
			// Example: 'a','b','c','x' gives 'a'-'c'|'x'. Only ascending neighbours join a range,
			// and an empty array gives an empty string.
			if (predecessor + 1 == c) {
				if (!rangeOpen) {
					buf.append('-');
					rangeOpen = true;
				}
			} else {
				if (predecessor > Integer.MIN_VALUE) {
					if (rangeOpen) {
						appendCharLiteral(buf, (char) predecessor);
						rangeOpen = false;
					}
					buf.append("|");
				}
				appendCharLiteral(buf, c);
			}

			predecessor = c;
		}

		if (rangeOpen)
			appendCharLiteral(buf, (char) predecessor);

		return buf.toString();
	}

	private static void appendCharLiteral(final StringBuilder buf, final char c) {
		// Codes 33 to 126 print quoted; others print as a decimal code, so a space prints as 32
		// and a newline as 10.
		if (c > 32 && c <= 126) {
			buf.append('\'');
			buf.append(c);
			buf.append('\'');
		} else
			buf.append(String.valueOf((int) c));
	}

	@Override
	public boolean equals(final Object o) {
		if (o == this)
			return true;

		if (o != null && o.getClass() == getClass())
			return contentEquals((CharArraySet) o);
		else
			return false;
	}

	@Override
	public int hashCode() {
		// Zero means the hash is not yet computed.
		if (hash == 0)
			hash = Arrays.hashCode(chars);

		return hash;
	}

	protected boolean contentEquals(final CharArraySet o) {
		return Arrays.equals(chars, o.chars);
	}
}
