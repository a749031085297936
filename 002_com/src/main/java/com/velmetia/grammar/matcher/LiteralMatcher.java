/*
 * Matches one fixed character sequence by walking it with a per-match counter in LiteralState.
 * Each matching character returns the number of literal characters still to come, so the last one
 * returns 0. A mismatch, or any input past the end, returns -1. No automaton is built for this
 * matcher.
 */
package com.velmetia.grammar.matcher;

import com.velmetia.obf.automaton.Node;
import com.velmetia.grammar.component.Bounded;
import com.velmetia.grammar.component.Component;
import com.velmetia.grammar.component.Exhaustible;
import com.velmetia.grammar.component.StatefulOnlyComponent;

/**
 * Matches a fixed literal sequence of characters.
 */
public final class LiteralMatcher extends StatefulOnlyComponent implements Exhaustible, Bounded
{

	private static final long serialVersionUID = 1L;
	private final char[] literal;

	class LiteralState extends DelegatingMatcher implements Exhaustible, Bounded
	{

		/**
		 * Number of literal characters matched so far. It only grows, so each state serves a
		 * single match.
		 */
		int matchedCount = 0;

		LiteralState()
		{
			super(LiteralMatcher.this);
		}

		@Override
		public final int advance(char[] chunk, int index, char c)
		{
			// Also covers an empty literal, which fails on its very first character.
			if (matchedCount >= literal.length)
			{
				return -1;
			}
			else if (c == literal[matchedCount])
			{
				matchedCount++;
				// For "abc", 'a' gives 2, 'b' gives 1 and 'c' gives 0.
				return literal.length - matchedCount;
			}
			else
			{
				return -1;
			}
		}
		
	}

	public LiteralMatcher(char[] aLiteral)
	{
		literal = aLiteral;
	}


	@Override
	protected Node buildAutomaton()
	{
		throw new UnsupportedOperationException();
	}


	public final int minLength()
	{
		return literal.length;
	}


	public boolean isNullable()
	{
		return false;
	}


	@Override
	public Component newState()
	{
		return new LiteralState();
	}
}
