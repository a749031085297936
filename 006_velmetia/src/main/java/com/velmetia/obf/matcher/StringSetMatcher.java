/*
 * Matches any one string from a list of candidates. The constructor records the shortest and
 * longest candidate lengths. Each StringSetState compares the n-th input character with position n
 * of every candidate still alive and drops candidates through its used flags. lookahead answers
 * from whole-input comparison and those length bounds. createAutomaton builds a separate chain of
 * single-character nodes per candidate, all hanging from one start node.
 */
package com.velmetia.obf.matcher;

import com.velmetia.automaton.EndNode;
import com.velmetia.automaton.SingleCharClass;
import com.velmetia.automaton.StateNode;
import com.velmetia.obf.component.AtomicComponent;
import com.velmetia.obf.component.Lookahead;
import com.velmetia.obf.component.Component2;
import com.velmetia.obf.component.Skippable;
import com.velmetia.obf.component.UnmatchableComponent;
import com.velmetia.obf.rules.ConditionOutcome;
import java.util.Arrays;
import java.util.List;

public final class StringSetMatcher
extends UnmatchableComponent
implements Lookahead, Skippable, AtomicComponent
{
  private static final long serialVersionUID = 1L;

  class StringSetState
  extends DelegatingComponent
  implements Lookahead, Skippable, AtomicComponent
  {
    /**
     * used[i] turns true once candidate i has mismatched or has been outrun, and it never turns
     * back.
     */
    private final boolean[] used;

    private int position = 0;

    StringSetState ()
    {
      super (StringSetMatcher.this);
      this.used = new boolean[values.size ()];
    }

    /**
     * Returns 0 once a value has been matched completely, 1 while some value can still match and -1 otherwise.
     */
    @Override
    public int match (final char[] buffer, final int offset, final char ch)
    {
      // position counts calls, so each call is taken as the next character whatever offset is
      // passed.
      final int curpos = this.position++;

      if (curpos < maxLength)
      {
        boolean anyZeros = false;

        for (int i = 0; i < this.used.length; i++)
        {
          if (!this.used[i])
          {
            final char[] val = values.get (i);
            final int valLength = val.length;

            if (curpos < valLength)
            {
              final char curch = val[curpos];

              if (ch == curch)
              {
                anyZeros = true;

                // The first candidate to complete returns 0 at once, so candidates later in the
                // list are not compared with this character. Example: for "if", "in", "int", 'i'
                // gives 1; then 'n' drops "if" and completes "in" before "int" is reached.
                if (curpos + 1 == valLength)
                  return 0;

              }
              else
              {
                /* This value can no longer match */
                this.used[i] = true;
              }
            }
            else
            {
              /* The offset moved past the last character of this string */
              this.used[i] = true;
            }
          }
        }

        // 1 while at least one candidate matched this character, otherwise -1.
        return anyZeros ? 1 : -1;
      }
      else
      {
        // Past the longest candidate no candidate can match.
        return NONE;
      }
    }

    @Override
    public ConditionOutcome lookahead (final char[] input, final boolean positiveLookahead)
    {
      return StringSetMatcher.this.lookahead (input, positiveLookahead);
    }
  }

  private final List<char[]> values;

  private final int maxLength;

  private final int minLength;

  public StringSetMatcher (final List<char []> values)
  {
    this.values = values;
    // With an empty list max stays 0 and min stays Integer.MAX_VALUE. Every state then fails on
    // its first character, and getLength returns Integer.MAX_VALUE.
    int max = 0;
    int min = Integer.MAX_VALUE;

    for (final char[] value : values)
    {
      min = Math.min (value.length, min);
      max = Math.max (value.length, max);
    }

    this.maxLength = max;
    this.minLength = min;
  }

  @Override
  public Component2 createStateful ()
  {
    return this.new StringSetState ();
  }

  @Override
  protected StateNode createAutomaton ()
  {
    final StateNode START = new StateNode (null);

    for (final char[] value : values)
    {
      StateNode node = START;

      for (final char element : value)
      {
        final SingleCharClass curchar = SingleCharClass.of (element);
        final StateNode c = new StateNode (curchar);

        node.addChild (c);
        node = c;
      }

      // An empty candidate links the start node straight to the end node.
      node.addChild (EndNode.getInstance ());
    }

    return START;
  }

  @Override
  public int getLength ()
  {
    return this.minLength;
  }

  @Override
  public boolean isNullable ()
  {
    return false;
  }

  @Override
  public ConditionOutcome lookahead (final char[] input, final boolean positiveLookahead)
  {
    final int matchLen = input == null ? 0 : input.length;
    final boolean matchEmpty = matchLen == 0;
    final boolean acceptEmpty = this.minLength == 0;

    // Empty input is left undecided when the list holds an empty string.
    if (matchEmpty && acceptEmpty)
    {
      return ConditionOutcome.UNDECIDED;
    }

    // A length outside the candidates' range cannot equal any of them, so the outcome is settled
    // without comparing.
    if (matchLen < this.minLength || matchLen > this.maxLength)
    {
      return positiveLookahead ? ConditionOutcome.FALSE : ConditionOutcome.TRUE;
    }

    for (final char[] next : values)
    {
      // An exact match is also left UNDECIDED rather than TRUE. Example: for "ab" and "abc", input
      // "ab" is UNDECIDED, while "abd" gives FALSE for a positive lookahead.
      if (Arrays.equals (next, input))
      {
        return ConditionOutcome.UNDECIDED;
      }
    }

    return positiveLookahead ? ConditionOutcome.FALSE : ConditionOutcome.TRUE;
  }
}
