package com.velmetia.automaton;

/**
 * A set of characters a state of a matcher's automaton accepts. The members are listed once,
 * on first use, by buildChars; contains may answer without the list.
 */
public abstract class CharSet {

	private char[] chars;

	protected CharSet() {
	}

	protected abstract char[] buildChars();

	public final char[] getChars() {
		if (chars == null) {
			chars = buildChars();
		}
		return chars;
	}

	public boolean contains(final char aChar) {
		for (final char c : getChars()) {
			if (c == aChar) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		final StringBuilder buf = new StringBuilder();
		final char[] members = getChars();
		int i = 0;
		while (i < members.length) {
			int j = i;
			while (j + 1 < members.length && members[j + 1] == members[j] + 1) {
				j++;
			}
			if (buf.length() > 0) {
				buf.append('|');
			}
			buf.append((int) members[i]);
			if (j > i) {
				buf.append('-').append((int) members[j]);
			}
			i = j + 1;
		}
		return buf.toString();
	}
}
