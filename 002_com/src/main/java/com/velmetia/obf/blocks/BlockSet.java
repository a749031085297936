package com.velmetia.obf.blocks;

import java.util.ArrayList;
import java.util.List;

/**
 * The blocks of a target language: comments, strings and brackets, each running from a start
 * token to an end token. Searches over a text skip what lies inside blocks, so a character in a
 * comment or string is never found.
 */
public class BlockSet implements java.io.Serializable {

	/**
	 * One kind of block. An escape token makes the character after it part of the block. A block
	 * that allows nesting may hold further blocks of the set. An end token met outside any block
	 * ends a scan when treatMisplacedEndAsStart is set. With endOfDataIsEndToken, a block left
	 * open at the end of the text counts as closed.
	 */
	public static class BlockDefinition implements java.io.Serializable {

		public final String start;

		public final String end;

		public final String escape;

		public final boolean allowsNested;

		public final boolean treatMisplacedEndAsStart;

		public final boolean endOfDataIsEndToken;

		public BlockDefinition(String start, String end, String escape, boolean allowsNested,
				boolean treatMisplacedEndAsStart, boolean endOfDataIsEndToken) {
			this.start = start;
			this.end = end;
			this.escape = escape;
			this.allowsNested = allowsNested;
			this.treatMisplacedEndAsStart = treatMisplacedEndAsStart;
			this.endOfDataIsEndToken = endOfDataIsEndToken;
		}

		public BlockDefinition(String start, String end, boolean allowsNested, boolean treatMisplacedEndAsStart) {
			this(start, end, null, allowsNested, treatMisplacedEndAsStart, false);
		}

		public BlockDefinition(String start, String end, String escape) {
			this(start, end, escape, false, false, false);
		}

		public BlockDefinition(String start, String end, boolean allowsNested) {
			this(start, end, null, allowsNested, false, false);
		}
	}

	/**
	 * Classifies the characters of a text one after the other, keeping track of the blocks that
	 * are open. {@link #classify} answers {@link #INSIDE} for a character that belongs to a block,
	 * {@link #OUTSIDE} for any other character, and {@link #MISPLACED_END} for the end token of a
	 * block that is not open, when that block treats such an end as the end of the scan.
	 */
	public static class BlockSetMatcher {

		public static final int INSIDE = 1;

		public static final int OUTSIDE = 0;

		public static final int MISPLACED_END = -1;

		private final BlockDefinition[] definitions;

		private final boolean reportBlocks;

		private final List<BlockDefinition> open = new ArrayList<BlockDefinition>();

		/**
		 * Characters of a token that was recognised at an earlier position.
		 */
		private int pending;

		BlockSetMatcher(BlockDefinition[] definitions, boolean startInside, boolean reportBlocks) {
			this.definitions = definitions;
			this.reportBlocks = reportBlocks;
			if (startInside && definitions.length > 0) {
				open.add(definitions[0]);
			}
		}

		/**
		 * True while no block is open.
		 */
		public boolean isEnabled() {
			return open.isEmpty() && pending == 0;
		}

		public int classify(char c, char[] input, int offset) {
			if (pending > 0) {
				pending--;
				return reportBlocks ? INSIDE : OUTSIDE;
			}
			if (!open.isEmpty()) {
				BlockDefinition current = open.get(open.size() - 1);
				if (current.escape != null && current.escape.length() > 0 && startsWith(input, offset, current.escape)) {
					// the escape and the character it escapes
					pending = current.escape.length();
				} else if (current.end != null && startsWith(input, offset, current.end)) {
					open.remove(open.size() - 1);
					pending = current.end.length() - 1;
				} else if (current.allowsNested) {
					BlockDefinition nested = startingAt(input, offset);
					if (nested != null) {
						open.add(nested);
						pending = nested.start.length() - 1;
					}
				}
				return reportBlocks ? INSIDE : OUTSIDE;
			}
			BlockDefinition started = startingAt(input, offset);
			if (started != null) {
				open.add(started);
				pending = started.start.length() - 1;
				return reportBlocks ? INSIDE : OUTSIDE;
			}
			for (BlockDefinition definition : definitions) {
				if (definition.treatMisplacedEndAsStart && definition.end != null && !definition.end.equals(definition.start)
						&& startsWith(input, offset, definition.end)) {
					return MISPLACED_END;
				}
			}
			return OUTSIDE;
		}

		private BlockDefinition startingAt(char[] input, int offset) {
			for (BlockDefinition definition : definitions) {
				if (definition.start != null && definition.start.length() > 0 && startsWith(input, offset, definition.start)) {
					return definition;
				}
			}
			return null;
		}
	}

	private final BlockDefinition[] definitions;

	public BlockSet(BlockDefinition[] definitions) {
		this.definitions = definitions.clone();
	}

	public BlockSet(List<BlockDefinition> definitions) {
		this(definitions.toArray(new BlockDefinition[definitions.size()]));
	}

	/**
	 * A new classifier for one scan. startInside opens the first block before the first
	 * character; reportBlocks makes characters of blocks answer {@link BlockSetMatcher#INSIDE}
	 * instead of {@link BlockSetMatcher#OUTSIDE}.
	 */
	public BlockSetMatcher createMatcher(boolean startInside, boolean reportBlocks) {
		return new BlockSetMatcher(definitions, startInside, reportBlocks);
	}

	public int indexOf(char[] chars, char ch, int from) {
		return indexOf(chars, ch, from, chars.length, false, false, false);
	}

	public int indexOf(char[] chars, char ch, int from, int to) {
		return indexOf(chars, ch, from, to, false, false, false);
	}

	public int find(char[] chars, char ch, int from, int to, boolean ignoreCase) {
		return indexOf(chars, ch, from, to, ignoreCase, false, false);
	}

	/**
	 * Index of the first character in [from, to) outside any block that equals ch, or with
	 * negate that differs from it; -1 if there is none. The space stands for every character up
	 * to and including the space. With insideBlocks, characters inside blocks are tested as well.
	 */
	public int indexOf(char[] chars, char ch, int from, int to, boolean ignoreCase, boolean insideBlocks,
			boolean negate) {
		BlockSetMatcher matcher = createMatcher(false, true);
		int limit = Math.min(to, chars.length);
		for (int i = Math.max(from, 0); i < limit; i++) {
			char c = chars[i];
			boolean topLevel = matcher.isEnabled();
			int kind = matcher.classify(c, chars, i);
			if (kind == BlockSetMatcher.INSIDE && !insideBlocks && !(topLevel && matcher.isEnabled())) {
				continue;
			}
			if (equal(c, ch, ignoreCase) != negate) {
				return i;
			}
		}
		return -1;
	}

	private static boolean equal(char c, char ch, boolean ignoreCase) {
		if (ch == ' ') {
			return c <= ' ';
		}
		if (ignoreCase) {
			return Character.toLowerCase(c) == Character.toLowerCase(ch);
		}
		return c == ch;
	}

	static boolean startsWith(char[] input, int offset, String token) {
		if (offset < 0 || offset + token.length() > input.length) {
			return false;
		}
		for (int i = 0; i < token.length(); i++) {
			if (input[offset + i] != token.charAt(i)) {
				return false;
			}
		}
		return true;
	}
}
