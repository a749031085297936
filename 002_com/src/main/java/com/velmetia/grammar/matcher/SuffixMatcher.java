package com.velmetia.grammar.matcher;

import com.velmetia.obf.automaton.Node;
import com.velmetia.grammar.component.CharElement;
import com.velmetia.grammar.component.Component;
import com.velmetia.grammar.component.Exhaustible;
import com.velmetia.grammar.component.StatefulOnlyComponent;
import com.velmetia.adapters.ReversePlugin;

/**
 * Matches characters until the specified suffix has been found, looking ahead by the length of the suffix.
 */
public final class SuffixMatcher extends StatefulOnlyComponent implements CharElement, Exhaustible
{

	private static final long serialVersionUID = 1L;
	private final char[] suffix;
	private final int skipWhitespace;
	private final int suffixLength;

	class SuffixState extends DelegatingMatcher implements CharElement, Exhaustible
	{

		private boolean found = false;
		private int suffixPos = 0;

		SuffixState()
		{
			super(SuffixMatcher.this);
		}

		@Override
		public final int advance(char[] nameBuffer, int index, char c)
		{
			if (found)
			{
				return -1;
			}

			int lookBack = index + suffixLength - 1;
			if (lookBack >= nameBuffer.length)
			{
				// not enough chars; skip
				return 0;
			}
			char nameChar = nameBuffer[lookBack];
			// On a mismatch, matching restarts at the longest prefix of the suffix that ends the
			// characters seen so far.
			if (nameChar == suffix[suffixPos])
			{
				suffixPos++;
			}
			else
			{
				suffixPos = restart(suffixPos, nameChar);
			}
			if (suffixPos == suffixLength)
			{
				// Once found, every later call returns -1.
				found = true;
				return -1;
			}
			if (skipWhitespace == 1)
			{
				if (c <= ' ')
				{
					return 1;
				}
			}
			return 0;
		}

		private int restart(int matched, char c)
		{
			for (int k = matched; k > 0; k--)
			{
				if (suffix[k - 1] != c)
				{
					continue;
				}
				boolean ok = true;
				for (int j = 0; j < k - 1 && ok; j++)
				{
					ok = suffix[j] == suffix[matched - k + 1 + j];
				}
				if (ok)
				{
					return k;
				}
			}
			return 0;
		}

		@Override
		public final void reset(int index, char[] nameBuffer)
		{
			// Steps the suffixLength - 1 positions before index so the look-ahead catches up; it
			// throws if one of them completes the suffix.
			int count = suffixLength - 1;
			for (int x = 0; x < count; x++)
			{
				if (advance(nameBuffer, index + x - count, ' ') == -1)
				{
					// a prefix character must not end the match
					throw new RuntimeException();
				}
			}
		}

	}

	public SuffixMatcher(char[] aSuffix)
	{
		suffix = aSuffix;
		suffixLength = suffix.length;
		// The mode is read once here; only mode 1 makes characters up to ' ' return 1.
		skipWhitespace = ReversePlugin.getInstance().getOperationRunner().getConfig().getWhitespaceMode();
	}


	public Component newState()
	{
		return new SuffixState();
	}

	@Override
	protected Node buildAutomaton()
	{
		throw new UnsupportedOperationException();
	}

	public final int minLength()
	{
		return 0;
	}


	public boolean isNullable()
	{
		return true;
	}

}
