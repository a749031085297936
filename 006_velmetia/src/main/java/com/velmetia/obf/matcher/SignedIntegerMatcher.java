/*
 * Recognises an optional '+' or '-' followed by one or more digits, as in "-42".
 * SignedIntegerState checks this one character at a time. lookahead judges a whole probed input by
 * feeding it through a fresh state in runMatcher and mapping the last result to a
 * ConditionOutcome. createAutomaton gives the same shape as a graph of sign and digit nodes.
 */
package com.velmetia.obf.matcher;

import com.velmetia.automaton.DigitSet;
import com.velmetia.automaton.EndNode;
import com.velmetia.automaton.SingleCharClass;
import com.velmetia.automaton.StateNode;
import com.velmetia.obf.component.Ignorable;
import com.velmetia.obf.component.Lookahead;
import com.velmetia.obf.component.Component2;
import com.velmetia.obf.component.Skippable;
import com.velmetia.obf.component.UnmatchableComponent;
import com.velmetia.obf.rules.ConditionOutcome;

public final class SignedIntegerMatcher
extends UnmatchableComponent
implements Lookahead, Ignorable, Skippable
{
  private static final long serialVersionUID = 1L;

  class SignedIntegerState
  extends DelegatingComponent
  implements Lookahead, Skippable
  {
    /**
     * True only until the first character arrives, and cleared whatever that character is.
     */
    private boolean atStart = true;

    SignedIntegerState ()
    {
      super (SignedIntegerMatcher.this);
    }

    @Override
    public int match (final char[] buffer, final int offset, final char ch)
    {
      if (!this.atStart)
      {
        if (!(ch >= '0' && ch <= '9'))
          return NONE;
      }
      else
      {
        this.atStart = false;

        if (ch >= '0' && ch <= '9')
        {
          // A leading digit already forms a complete integer.
          return 0;
        }
        else if (ch == '+' || ch == '-')
        {
          // A sign needs at least one digit after it, so "-" alone stays at 1.
          return 1;
        }
        else
        {
          return NONE;
        }
      }

      // Example: "-42" gives 1, 0, 0, while "4-" gives 0 and then NONE.
      return 0;
    }

    @Override
    public ConditionOutcome lookahead (final char[] input, final boolean positiveLookahead)
    {
      // Delegates to the outer lookahead, which builds a new state, so this state's own progress
      // has no effect on the outcome.
      return SignedIntegerMatcher.this.lookahead (input, positiveLookahead);
    }
  }

  public static final Component2 INSTANCE = new SignedIntegerMatcher ();

  private SignedIntegerMatcher ()
  {}

  @Override
  protected StateNode createAutomaton ()
  {
    // The start node carries no character set. The sign and digit nodes hang off it, the sign
    // nodes lead only to digits, and the digit node links to itself and to the end node.
    final StateNode START = new StateNode (null);
    final SingleCharClass PLUS = SingleCharClass.of ('+');
    final SingleCharClass MINUS = SingleCharClass.of ('-');
    final DigitSet DIGITS = DigitSet.getInstance ();

    final StateNode plus = new StateNode (PLUS);
    final StateNode minus = new StateNode (MINUS);
    final StateNode digits = new StateNode (DIGITS);

    START.addChild (plus);
    START.addChild (minus);
    START.addChild (digits);

    plus.addChild (digits);
    minus.addChild (digits);

    digits.addChild (digits);
    digits.addChild (EndNode.getInstance ());
    return START;
  }

  @Override
  public Component2 createStateful ()
  {
    return new SignedIntegerState ();
  }

  @Override
  public int getLength ()
  {
    return 1;
  }

  @Override
  public boolean isNullable ()
  {
    return false;
  }

  @Override
  public ConditionOutcome lookahead (final char[] input, final boolean positiveLookahead)
  {
    // A new state per call, so repeated lookaheads do not share progress.
    return runMatcher (input, positiveLookahead, this.createStateful ());
  }

  private static ConditionOutcome
  runMatcher (final char[] input, final boolean positiveLookahead, final Component2 node)
  {
    // failure follows the last result seen. 0 clears it, a positive result sets it and scanning
    // goes on, and -1 sets it and stops the scan.
    boolean failure = false;
    int i = 0;

    if (input == null || input.length == 0)
    {
      failure = true;
    }
    else
    {
      scan:
      for (final char ch : input)
      {
        switch (node.match (input, i++, ch))
        {
          case -1:
            failure = true;

            break scan;
          case 0:
            failure = false;

            break;
          default:
            failure = true;

            break;
        }
      }
    }

    if (failure)
    {
      // Example: "12" gives 0, 0 and so TRUE for a positive lookahead. "+" ends on 1 and "1a" on
      // -1, and both give UNDECIDED for a positive and TRUE for a negative lookahead. Null or
      // empty input counts as failure.
      return positiveLookahead ? ConditionOutcome.UNDECIDED : ConditionOutcome.TRUE;
    }
    else
    {
      return positiveLookahead ? ConditionOutcome.TRUE : ConditionOutcome.UNDECIDED;
    }
  }
}
