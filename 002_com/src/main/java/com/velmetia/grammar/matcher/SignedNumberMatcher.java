/*
 * Recognises an integer with an optional leading sign, both as a per-character state and as an
 * automaton graph. SignedNumberState accepts a digit or a sign as its first character and only
 * digits after that, returning 0 after each digit and 1 after a sign. evaluate runs a fresh state
 * over a whole value through matchAll and turns the outcome and the duplicate flag into a
 * TriState. The state's own evaluate forwards to it.
 */
package com.velmetia.grammar.matcher;

import com.velmetia.obf.automaton.DigitCharSet;
import com.velmetia.obf.automaton.EndNode;
import com.velmetia.obf.automaton.Node;
import com.velmetia.obf.automaton.SingleCharMatcher;
import com.velmetia.grammar.component.Component;
import com.velmetia.grammar.component.Exhaustible;
import com.velmetia.grammar.component.ParseResult;
import com.velmetia.grammar.component.Reusable;
import com.velmetia.grammar.component.StatefulOnlyComponent;
import com.velmetia.logic.TriState;

/**
 * Matches an integer with an optional leading + or - sign.
 */
public final class SignedNumberMatcher extends StatefulOnlyComponent implements ParseResult, Reusable, Exhaustible
{

	private static final long serialVersionUID = 1L;
	public static final Component INSTANCE = new SignedNumberMatcher();

	@SuppressWarnings("synthetic-access")
	class SignedNumberState extends DelegatingMatcher implements ParseResult, Exhaustible
	{

		SignedNumberState()
		{
			super(SignedNumberMatcher.this);
		}

		/**
		 * Cleared by the first character whatever it is, so a sign is accepted only in first
		 * place.
		 */
		private boolean atStart = true;

		@Override
		public int advance(char[] nameBuffer, int index, char c)
		{
			if (!atStart)
			{
				if (c >= '0' && c <= '9')
				{
					return 0;
				}
			}
			else
			{
				atStart = false;
				if (c >= '0' && c <= '9')
				{
					return 0;
				}
				if (c == '+' || c == '-')
				{
					return 1;
				}
			}
			return -1;
		}

		@Override
		public TriState evaluate(char[] value, boolean duplicate)
		{
			return SignedNumberMatcher.this.evaluate(value, duplicate);
		}

	}


	private SignedNumberMatcher()
	{
	}

	@Override
	protected Node buildAutomaton()
	{
		// The start node is given null instead of a character set. Its children '+', '-' and the
		// digit loop make the sign optional and require at least one digit before the end.
		Node startNode = new Node(null);
		
	
		SingleCharMatcher plusChar = SingleCharMatcher.of('+');
		SingleCharMatcher minusChar = SingleCharMatcher.of('-');
		DigitCharSet digits = DigitCharSet.getInstance();

		Node plusNode = new Node(plusChar);
		Node minusNode = new Node(minusChar);
		Node digitsNode  = new Node(digits);
		
		startNode.addChild(plusNode);
		startNode.addChild(minusNode);
		startNode.addChild(digitsNode);
		plusNode.addChild(digitsNode);
		minusNode.addChild(digitsNode);
		digitsNode.addChild(digitsNode);
		digitsNode.addChild(EndNode.getInstance());
		
		return startNode;
	}

	@Override
	public Component newState()
	{
		return new SignedNumberState();
	}

	public int minLength()
	{
		return 1;
	}

	public boolean isNullable()
	{
		return false;
	}

	public TriState evaluate(char[] value, boolean duplicate)
	{
		// A new state on each call, because SignedNumberState keeps atStart between characters.
		Component state = newState();
		return matchAll(value, duplicate, state);
	}

	private static TriState matchAll(char[] value, boolean duplicate, Component state)
	{
		boolean inconclusive;
		// Null or empty input is inconclusive. Otherwise the last result decides: -1 stops the
		// scan, 0 marks a complete number, and a positive result, which only a lone sign gives,
		// stays inconclusive.
		if (value == null || value.length == 0)
		{
			inconclusive = true;
		}
		else
		{
			inconclusive = false;
			int index = 0;
			scan: for (char c : value)
			{
				int result = state.advance(value, index++, c);
				switch (result)
				{
				case -1:
				{
					inconclusive = true;
					break scan;
				}
				case 0:
				{
					inconclusive = false;
					break;
				}
				default:
				{
					inconclusive = true;
				}
				}
			}
		}
		// A complete number gives UNDEFINED normally and FALSE when duplicate is set; anything
		// else gives FALSE normally and UNDEFINED when duplicate is set. For "-12", '-' gives 1
		// and both digits give 0, so the result is UNDEFINED without duplicate, while "-" alone
		// returns FALSE.
		if (inconclusive)
		{
			return duplicate ? TriState.UNDEFINED : TriState.FALSE;
		}
		return duplicate ? TriState.FALSE : TriState.UNDEFINED;
	}
}
