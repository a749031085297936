/*
 * Per-character matcher that reads any characters until a second '/' has been seen.
 * SlashCommentState counts slashes in slashCount, and every character returns 1 until the count
 * reaches two. From then on each further '/' returns 0 and other characters return 1. No automaton
 * is built for this matcher.
 */
package com.velmetia.grammar.matcher;

import com.velmetia.obf.automaton.Node;
import com.velmetia.grammar.component.Component;
import com.velmetia.grammar.component.Exhaustible;
import com.velmetia.grammar.component.Reusable;
import com.velmetia.grammar.component.StatefulOnlyComponent;

/**
 * Matches input up to and including the second slash (/) character.
 */
public final class SlashCommentMatcher extends StatefulOnlyComponent implements Reusable, Exhaustible
{

	private static final long serialVersionUID = 1L;
	public static final Component INSTANCE = new SlashCommentMatcher();

	@SuppressWarnings("synthetic-access")
	class SlashCommentState extends DelegatingMatcher implements Exhaustible
	{
		SlashCommentState()
		{
			super(SlashCommentMatcher.this);
		}


		/**
		 * Counts every '/', adjacent or not: "a/b/" returns 1, 1, 1, 0.
		 */
		private int slashCount = 0;

		@Override
		public int advance(char[] nameBuffer, int index, char c)
		{
			int result;
			if (c == '/')
			{
				slashCount++;
				if (slashCount >= 2)
				{
					// success
					return 0;
				}
				result = 1;
			}
			else
			{
                // any other character continues the match
				result = 1;
			}
			return result;
		}
	}

	private SlashCommentMatcher()
	{
	}

	@Override
	protected Node buildAutomaton()
	{
		throw new UnsupportedOperationException();
	}


	public final int minLength()
	{
		return 1;
	}


	public boolean isNullable()
	{
		return false;
	}


	public Component newState()
	{
		// One state per match, because slashCount is never reset.
		return new SlashCommentState();
	}
}
