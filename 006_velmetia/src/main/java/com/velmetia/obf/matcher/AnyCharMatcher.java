/*
 * Matches any run of non-null characters and may stop after any one of them. The automaton is one
 * state that links to itself and to the end node. match reports completion (0) for every
 * character, and the component is nullable.
 */
package com.velmetia.obf.matcher;

import com.velmetia.automaton.EndNode;
import com.velmetia.automaton.NonNullCharSet;
import com.velmetia.automaton.StateNode;
import com.velmetia.obf.component.Lookahead;
import com.velmetia.obf.component.Component2;
import com.velmetia.obf.component.StatelessComponent;
import com.velmetia.obf.rules.ConditionOutcome;

/**
 * Accepts any sequence of characters.
 */
public final class AnyCharMatcher
extends StatelessComponent
implements Lookahead
{
  private static final long serialVersionUID = 1L;

  public static final Component2 INSTANCE = new AnyCharMatcher();

  private AnyCharMatcher() {}

  @Override
  protected StateNode createAutomaton()
  {
    final StateNode START = new StateNode(NonNullCharSet.getInstance());
    START.addChild(START);
    START.addChild(EndNode.getInstance());
    return START;
  }

  @Override
  public final int match(final char[] input, final int position, final char ch)
  {
    return 0;
  }

  @Override
  public final int getLength()
  {
    return 1;
  }

  @Override
  public boolean isNullable()
  {
    return true;
  }

  @Override
  public ConditionOutcome lookahead(final char[] input, final boolean positiveLookahead)
  {
    // Only emptiness decides the outcome. Null or {} gives FALSE for a positive and TRUE for a
    // negative lookahead, and any non-empty input gives the reverse.
    if (input == null || input.length == 0) return positiveLookahead ? ConditionOutcome.FALSE : ConditionOutcome.TRUE;
    return positiveLookahead ? ConditionOutcome.TRUE : ConditionOutcome.FALSE;
  }
}
