/*
 * Matches one of a fixed list of words as the characters arrive, and evaluate can also check a
 * whole value. The constructor records the shortest and longest word lengths. WordListState keeps
 * a position and one flag per word, eliminating words as characters disagree. advance returns 0
 * when some word ends exactly at the current character, 1 while a longer word still fits, and -1
 * when no word remains. buildAutomaton turns the list into one chain of single-character nodes per
 * word.
 */
package com.velmetia.grammar.matcher;

import java.util.Arrays;
import java.util.List;

import com.velmetia.obf.automaton.EndNode;
import com.velmetia.obf.automaton.Node;
import com.velmetia.obf.automaton.SingleCharMatcher;
import com.velmetia.grammar.component.Bounded;
import com.velmetia.grammar.component.Component;
import com.velmetia.grammar.component.Exhaustible;
import com.velmetia.grammar.component.ParseResult;
import com.velmetia.grammar.component.StatefulOnlyComponent;
import com.velmetia.logic.TriState;

/**
 * Matches one of a fixed list of words.
 */
public final class WordListMatcher extends StatefulOnlyComponent implements ParseResult, Exhaustible, Bounded
{

	private static final long serialVersionUID = 1L;
	private final List<char[]> words;
	/**
	 * Longest and shortest word length; with an empty list they stay 0 and Integer.MAX_VALUE.
	 */
	private final int maxLength;
	private final int minLength;

	@SuppressWarnings("synthetic-access")
	class WordListState extends DelegatingMatcher implements ParseResult, Exhaustible, Bounded
	{
		/**
		 * Parallel to words. A word eliminated once is skipped for every later character.
		 */
		private final boolean[] eliminated;
		private int position = 0;


		WordListState()
		{
			super(WordListMatcher.this);
			eliminated = new boolean[words.size()];
		}


		@Override
		public int advance(char[] nameBuffer, int index, char c)
		{
			// position advances on every call, failing calls included; past the longest word every
			// call returns -1.
			int pos = position++;
			if (pos >= maxLength)
			{
				return -1;
			}
			int result = 0;
			boolean completed = false;
			for (int cnt = 0; cnt < eliminated.length; cnt++)
			{
				if (eliminated[cnt])
				{
					continue;
				}
				char[] word = words.get(cnt);
				int wordLength = word.length;
				if (pos < wordLength)
				{
					if (c == word[pos])
					{
						// Returns 0 once a word completes, after the remaining words are checked
						// for this character: with "in" and "int", 'n' completes "in" and 't' then
						// completes "int".
						if (pos + 1 == wordLength)
						{
							completed = true;
							continue;
						}
						result = 1;
						continue;
					}

				}
				// Reached when the word is too short for this position or its character here
				// differs. A word completed at the previous character ends up here on the next
				// call.
				eliminated[cnt] = true;
			}
			if (completed)
			{
				return 0;
			}
			// result is 1 only if a surviving word is longer than pos + 1. With "if" and "in", 'i'
			// gives 1, and 'n' eliminates "if" and completes "in", giving 0.
			if (result != 0)
			{
				return 1;
			}
			return -1;
		}

		public TriState evaluate(char[] value, boolean duplicate)
		{
			// Delegates to the outer evaluate, which judges the whole value and ignores this
			// state's progress.
			return WordListMatcher.this.evaluate(value, duplicate);
		}
	}

	public WordListMatcher(List<char[]> theWords)
	{
		words = theWords;
		int low = Integer.MAX_VALUE;
		int high = 0;
		for (char[] word : words)
		{
			int len = word.length;
			if (len < low)
			{
				low = len;
			}
			if (len > high)
			{
				high = len;
			}
		}
		maxLength = high;
		minLength = low;
	}


	public Component newState()
	{
		return new WordListState();
	}

	@Override
	protected Node buildAutomaton()
	{
		// Words that share a prefix get separate chains from the start node, since no shared
		// prefix tree is built.
		Node startNode = new Node(null);
		for (char[] word : words)
		{
			Node current = startNode;
			for (char c : word)
			{
				SingleCharMatcher next = SingleCharMatcher.of(c);
				Node nextNode = new Node(next);
				current.addChild(nextNode);
				current = nextNode;
			}
			current.addChild(EndNode.getInstance());
		}
		return startNode;
	}

	public int minLength()
	{
		return minLength;
	}

	public boolean isNullable()
	{
		return false;
	}

	public TriState evaluate(char[] value, boolean duplicate)
	{
		// A null or empty value gives UNDEFINED only if the list holds an empty word. A value of
		// out-of-range length, or one equal to no word, gives TRUE when duplicate is set and FALSE
		// otherwise, and an exact match gives UNDEFINED. With "in" and "int", "int" gives
		// UNDEFINED and "i" gives FALSE without duplicate.
		int length = value == null ? 0 : value.length;
		if (length == 0 && minLength == 0)
		{
			return TriState.UNDEFINED;
		}
		if (length < minLength || length > maxLength)
		{
			return duplicate ? TriState.TRUE : TriState.FALSE;
		}

		for (char[] word : words)
		{
			if (Arrays.equals(word, value))
			{
				return TriState.UNDEFINED;
			}
		}
		return duplicate ? TriState.TRUE : TriState.FALSE;
	}
}
