/*
 * Matches nothing. Its automaton is only the end node, match fails for every character, its length
 * is 0 and it is not nullable. Its lookahead holds exactly when the probed input is empty.
 */
package com.velmetia.obf.matcher;

import com.velmetia.automaton.EndNode;
import com.velmetia.automaton.StateNode;
import com.velmetia.obf.component.AtomicComponent;
import com.velmetia.obf.component.Lookahead;
import com.velmetia.obf.component.Component2;
import com.velmetia.obf.component.Skippable;
import com.velmetia.obf.component.StatelessComponent;
import com.velmetia.obf.rules.ConditionOutcome;

public final class EmptyMatcher
extends StatelessComponent
implements Lookahead, Skippable, AtomicComponent
{
  private static final long serialVersionUID = 1L;

  public static final Component2 INSTANCE = new EmptyMatcher();

  private EmptyMatcher ()
  {
  }

  @Override
  protected StateNode createAutomaton ()
  {
    return EndNode.getInstance();
  }

  @Override
  public final int match (final char[] input, final int position, final char ch)
  {
    return NONE;
  }

  @Override
  public final int getLength ()
  {
    return 0;
  }

  @Override
  public boolean isNullable ()
  {
    return false;
  }

  @Override
  public ConditionOutcome lookahead (final char[] input, final boolean positiveLookahead)
  {
    if (input == null || input.length == 0)
    {
      // Example: null or {} gives TRUE for a positive and FALSE for a negative lookahead, while
      // {'a'} gives FALSE and TRUE.
      return positiveLookahead ? ConditionOutcome.TRUE : ConditionOutcome.FALSE;
    }
    else
    {
      return positiveLookahead ? ConditionOutcome.FALSE : ConditionOutcome.TRUE;
    }
  }
}
