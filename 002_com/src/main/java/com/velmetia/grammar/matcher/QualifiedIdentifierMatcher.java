/*
 * Recognises identifier segments joined by a configurable separator, one character at a time, in
 * QualifiedIdentifierState. The flags record whether the last token was an identifier character, a
 * separator or whitespace, and segments counts the segments seen. advance returns 0 once at least
 * minSegments segments have started, 1 while more are required, and -1 on any character that
 * breaks the pattern. A '*' after a separator ends the match. buildAutomaton builds a fixed graph
 * around '.', independent of separator and minSegments.
 */
package com.velmetia.grammar.matcher;

import com.velmetia.obf.automaton.EndNode;
import com.velmetia.obf.automaton.JavaIdentifierCharSet;
import com.velmetia.obf.automaton.LegacyWhitespaceCharSet;
import com.velmetia.obf.automaton.Node;
import com.velmetia.obf.automaton.SingleCharMatcher;
import com.velmetia.grammar.component.Component;
import com.velmetia.grammar.component.Exhaustible;
import com.velmetia.grammar.component.StatefulOnlyComponent;

/**
 * Matches qualified Java identifiers such as {@code pkg.Method} or {@code object.method}, optionally followed by a
 * {@code *}. Whitespace is accepted around separators.
 */
public final class QualifiedIdentifierMatcher extends StatefulOnlyComponent implements Exhaustible
{

	private static final long serialVersionUID = 1L;
	public static final boolean ALLOW_STAR = false;
	private final char separator;
	private final int minSegments;

	class QualifiedIdentifierState extends DelegatingMatcher implements Exhaustible
	{

		private boolean finished = false;
		private boolean inIdentifier = false;
		private boolean afterChar = false;
		private boolean segmentComplete = false;
		private boolean sawStar = false;
		private boolean sawNameSpace = false;
		private boolean sawWhitespace = false;
		/**
		 * Starts at 1 because the first identifier opens the first segment; each separator that
		 * follows an identifier adds one.
		 */
		private int segments = 1;

		QualifiedIdentifierState()
		{
			super(QualifiedIdentifierMatcher.this);
		}


		@SuppressWarnings("boxing")
		@Override
		public int advance(char[] nameBuffer, int index, char c)
		{
			if (finished)
			{
				return -1;
			}

			// Accepted only after an identifier segment, so a leading separator or two in a row
			// return -1. It clears sawWhitespace, which allows whitespace before it: "a . b"
			// passes.
			if (c == separator)
			{
				afterChar = false;
				if (inIdentifier)
				{
					segments++;
					inIdentifier = false;
					segmentComplete = true;
					sawWhitespace = false;
					return 1;
				}
				return -1;
			}

			if (c == '*')
			{
				// Needs a separator before the '*' and enough segments. After it, finished makes
				// every later character return -1.
				if (segmentComplete && reachedMinimum())
				{
					finished = true;
					return 0;
				}
				return -1;
			}

			// Every char up to ' ', control characters included, counts as whitespace. Leading
			// whitespace returns -1 because none of the flags is set yet.
			if (c <= ' ')
			{
				if (!afterChar && !segmentComplete && !sawNameSpace && !sawWhitespace)
				{
					return -1;
				}
				afterChar = false;
				if (!segmentComplete)
				{
					sawWhitespace = true;
				}
				return 1;
			}

			// Rejects an identifier character that follows whitespace inside a segment, so "a b"
			// fails on 'b'.
			if (sawStar || sawWhitespace || inIdentifier && !afterChar)
			{
				return -1;
			}

			if (Character.isJavaIdentifierPart(c))
			{
				inIdentifier = true;
				afterChar = true;
				segmentComplete = false;
				// With minSegments 2, in "pkg.M" the characters 'p', 'k' and 'g' return 1, '.'
				// returns 1, and 'M' returns 0 because segments is now 2.
				if (reachedMinimum())
				{
					return 0;
				}
				return 1;
			}

			return -1;
		}

		private boolean reachedMinimum()
        {
	        if (segments >= minSegments)
	        {
	        	return true;
	        }
	        return false;
        }
	}


	public QualifiedIdentifierMatcher(char aSeparator, int theMinSegments)
	{
		separator = aSeparator;
		minSegments = theMinSegments;

	}

	public Component newState()
	{
		return new QualifiedIdentifierState();
	}

	@Override
	protected Node buildAutomaton()
	{
		// This graph is hard-wired to '.' and allows one whitespace character only directly before
		// a dot. It may end after any identifier character and has no '*' node.
		JavaIdentifierCharSet idChars = JavaIdentifierCharSet.getInstance();
		Node idNode = new Node(idChars);
		idNode.addChild(idNode);
		idNode.addChild(EndNode.getInstance());
		SingleCharMatcher dot = SingleCharMatcher.of('.');
		Node dotNode = new Node(dot);
		idNode.addChild(dotNode);
		dotNode.addChild(idNode);
		LegacyWhitespaceCharSet whitespace = LegacyWhitespaceCharSet.getInstance();
		Node whitespaceNode = new Node(whitespace);
		idNode.addChild(whitespaceNode);
		whitespaceNode.addChild(dotNode);
		return idNode;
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
