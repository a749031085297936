/*
 * Recognises an identifier followed by an empty bracket pair in two ways: as a per-character state
 * machine in BracketPairState, and as a node graph from buildAutomaton. The outer matcher is a
 * shared singleton and keeps no match progress. Each newState call gives a fresh state whose two
 * flags, sawIdentifier and inBrackets, advance updates one character at a time. advance returns 0
 * while the input so far is accepted, 1 while more characters are needed, and -1 on rejection.
 */
package com.velmetia.grammar.matcher;

import com.velmetia.obf.automaton.EndNode;
import com.velmetia.obf.automaton.JavaIdentifierCharSet;
import com.velmetia.obf.automaton.LegacyWhitespaceCharSet;
import com.velmetia.obf.automaton.Node;
import com.velmetia.obf.automaton.SingleCharMatcher;
import com.velmetia.grammar.component.Component;
import com.velmetia.grammar.component.Exhaustible;
import com.velmetia.grammar.component.Reusable;
import com.velmetia.grammar.component.StatefulOnlyComponent;

/**
 * Matches an identifier followed by an empty bracket pair, such as {@code main []}. The brackets may be adjacent or
 * contain whitespace.
 */
public final class BracketPairMatcher extends StatefulOnlyComponent implements Reusable, Exhaustible
{

	private static final long serialVersionUID = 1L;
	/**
	 * The constructor is private, so callers use this instance and get per-match progress through
	 * newState.
	 */
	public static final Component INSTANCE = new BracketPairMatcher();

	@SuppressWarnings("synthetic-access")
	class BracketPairState extends DelegatingMatcher implements Exhaustible
	{

		BracketPairState()
        {
	        super(BracketPairMatcher.this);
        }


		/**
		 * Set by whitespace after the identifier and cleared again when a pair closes.
		 */
		private boolean sawIdentifier;
		/**
		 * True between an accepted '[' and its ']'.
		 */
		private boolean inBrackets;

		@Override
		public int advance(char[] nameBuffer, int index, char c)
		{
			boolean valid = 
				Character.isJavaIdentifierPart(c);
			
			// In the first phase identifier characters return 0, so a bare identifier is accepted,
			// while whitespace or '[' moves into the bracket phase. For "main []", m, a, i and n
			// return 0, the space sets sawIdentifier and returns 1, '[' opens the pair and returns
			// 1, and ']' returns 0.
			if (!sawIdentifier && !inBrackets)
			{
				if (valid)
				{
					return 0;
				}
				else if (Character.isWhitespace(c))
				{
					sawIdentifier = true;
					return 1;
				}
				else if (!inBrackets && c == '[')
				{
					inBrackets = true;
					return 1;
				}
				return -1;
			}

			switch (c)
			{
			// '[' opens a pair only after whitespace has followed the identifier; a '[' inside an
			// open pair fails, otherwise it falls through to the ']' handling.
			case '[':
			{
				if (inBrackets)
				{
					return -1;
				}
				if (sawIdentifier)
				{
					inBrackets = true;
					return 1;
				}
				// else fall through
			}
			case ']':
			{
				// Closing the pair clears both flags, so the next character is handled by the
				// first phase again.
				if (inBrackets)
				{
					inBrackets = false;
					sawIdentifier = false;
					return 0;
				}
				break;
			}
			// Skipped between the identifier and '[' and inside the pair. Here only space, tab and
			// newline are listed, while the first phase tests Character.isWhitespace.
			case ' ':
			case '\t':
			case '\n':
			{
				return 1;
			}
			}

			return -1;
		}
	}

	private BracketPairMatcher()
	{
	}


	public Component newState()
	{
		return new BracketPairState();
	}

	@Override
	protected Node buildAutomaton()
	{
		LegacyWhitespaceCharSet whiteSpace = LegacyWhitespaceCharSet.getInstance();
		SingleCharMatcher leftBracket = SingleCharMatcher.of('[');
		SingleCharMatcher rightBracket = SingleCharMatcher.of(']');
		
		// Identifier characters loop on idNode and may end there. From there the graph goes to '['
		// directly or through one whitespace node, then to ']' directly or through one whitespace
		// node, and then to the end. Neither whitespace node loops, so each allows exactly one
		// character.
		Node idNode = new Node(JavaIdentifierCharSet.getInstance());
		idNode.addChild(idNode);
		idNode.addChild(EndNode.getInstance());
		Node leftBracketNode = new Node(leftBracket);
		idNode.addChild(leftBracketNode);
		Node rightBracketNode = new Node(rightBracket);
		leftBracketNode.addChild(rightBracketNode);
		Node whitespaceLeftBracketNode = new Node(whiteSpace);
		leftBracketNode.addChild(whitespaceLeftBracketNode);
		whitespaceLeftBracketNode.addChild(rightBracketNode);
		Node whitespaceNode = new Node(whiteSpace);
		idNode.addChild(whitespaceNode);
		whitespaceNode.addChild(leftBracketNode);
		rightBracketNode.addChild(EndNode.getInstance());
		
		return idNode;
	}

	public int minLength()
	{
		// A single identifier character is already a complete match.
		return 1;
	}

	public boolean isNullable()
	{
		return false;
	}

}
