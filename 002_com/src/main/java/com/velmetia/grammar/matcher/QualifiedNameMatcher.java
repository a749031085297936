/*
 * Matches a name whose allowed characters and separator come from a FullyQualifiedNameConvention,
 * read once in the constructor. QualifiedNameState keeps four flags across advance calls. Any
 * allowed character returns 0, a separator directly after an allowed character returns 1, and
 * anything else returns -1. Whitespace is considered only when the convention's isEnabled flag is
 * set.
 */
package com.velmetia.grammar.matcher;

import com.velmetia.codegen.reverse.frontend.parser.conventions.FullyQualifiedNameConvention;
import com.velmetia.obf.automaton.Node;
import com.velmetia.grammar.component.Component;
import com.velmetia.grammar.component.Exhaustible;
import com.velmetia.grammar.component.StatefulOnlyComponent;

/**
 * Matches qualified names using a convention definition. Names match if all characters belong to the
 * {@link FullyQualifiedNameConvention#getIdentifierPartTable() allowed set} and separators occur as specified in the
 * convention. Whitespace is only accepted if the convention explicitly incorporates some.
 */
public final class QualifiedNameMatcher extends StatefulOnlyComponent implements Exhaustible
{

	private static final long serialVersionUID = 1L;
	private final char separator;
	/**
	 * Indexed directly by the character value, so a char beyond the table length throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private boolean[] allowedChars;
	private final boolean allowWhitespace;

	class QualifiedNameState extends DelegatingMatcher implements Exhaustible
	{
		private boolean finished = false;
		private boolean pendingSeparator = false;
		private boolean afterChar = false;
		private boolean sawSeparator = false;

		QualifiedNameState()
		{
			super(QualifiedNameMatcher.this);
		}


		@Override
		public int advance(char[] nameBuffer, int index, char c)
		{
			if (finished)
			{
				return -1;
			}

			if (c == separator)
			{
				afterChar = false;
				// Each allowed character sets pendingSeparator and each separator clears it, so a
				// leading separator fails and "a..b" fails on the second '.'.
				if (pendingSeparator)
				{
					pendingSeparator = false;
					sawSeparator = true;
					return 1;
				}
				return -1;
			}

			// Tested before the allowed table, so when enabled a ' ' is always treated as
			// whitespace. It is rejected at the start, and after a character only one whitespace
			// is allowed because afterChar is then cleared: "a b" passes and "a  b" fails. After a
			// separator any number is allowed.
			if (allowWhitespace && c <= ' ')
			{
				if (!afterChar && !sawSeparator)
				{
					return -1;
				}
				afterChar = false;
				return 1;
			}

			if (allowedChars[c])
			{
				pendingSeparator = true;
				afterChar = true;
				sawSeparator = false;
				return 0;
			}

			return -1;
		}
	}

	public QualifiedNameMatcher(FullyQualifiedNameConvention aConvention)
	{
		separator = aConvention.getSeparator();
		allowedChars = aConvention.getIdentifierPartTable();
		allowWhitespace = aConvention.isEnabled();
	}

	public Component newState()
	{
		return new QualifiedNameState();
	}

	@Override
	protected Node buildAutomaton()
	{
		throw new UnsupportedOperationException();
	}

	public int minLength()
	{
		return 1;
	}

	public boolean isNullable()
	{
		return false;
	}

}
