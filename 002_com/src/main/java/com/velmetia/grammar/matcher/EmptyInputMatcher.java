/*
 * Stateless matcher that accepts any character: advance always returns 0, and the automaton is one
 * self-looping node that may end after any character. The real decision is left to evaluate, which
 * answers only from whether the value is empty and from the duplicate flag.
 */
package com.velmetia.grammar.matcher;

import com.velmetia.obf.automaton.EndNode;
import com.velmetia.obf.automaton.Node;
import com.velmetia.obf.automaton.NonNullCharSet;
import com.velmetia.grammar.component.Component;
import com.velmetia.grammar.component.ParseResult;
import com.velmetia.grammar.component.StatelessComponent;
import com.velmetia.logic.TriState;

/**
 * Accepts every character; the match result distinguishes empty from non-empty input.
 */
public final class EmptyInputMatcher extends StatelessComponent implements ParseResult
{

	private static final long serialVersionUID = 1L;
	public static final Component INSTANCE = new EmptyInputMatcher();


	private EmptyInputMatcher()
	{
	}

	@Override
	protected Node buildAutomaton()
	{
		// A single node over NonNullCharSet that loops on itself and may end, so one or more
		// characters match.
		Node startNode = new Node(NonNullCharSet.getInstance());
		startNode.addChild(startNode);
		startNode.addChild(EndNode.getInstance());
		return startNode;
	}


	public final int advance(char[] full, int index, char next)
	{
		return 0;
	}


	public final int minLength()
	{
		return 1;
	}


	public boolean isNullable()
	{
		return true;
	}


	@Override
	public TriState evaluate(char[] value, boolean duplicate)
	{
		// Null counts as empty. An empty value gives TRUE when duplicate is set and FALSE
		// otherwise; a non-empty value reverses this, so "x" with duplicate false gives TRUE.
		boolean empty = value == null || value.length == 0;
		if (empty)
		{
			return duplicate ? TriState.TRUE : TriState.FALSE;
		}
		return duplicate ? TriState.FALSE : TriState.TRUE;
	}

}
