/*
 * Matches one fixed character sequence. Each LiteralState walks value with pos and returns how
 * many characters remain, so 0 marks the full match, and a mismatch or any extra character fails.
 */
package com.velmetia.obf.matcher;

import com.velmetia.automaton.StateNode;
import com.velmetia.obf.component.AtomicComponent;
import com.velmetia.obf.component.Component2;
import com.velmetia.obf.component.Skippable;
import com.velmetia.obf.component.UnmatchableComponent;

public final class LiteralTextMatcher
extends UnmatchableComponent
implements Skippable, AtomicComponent
{
  private static final long serialVersionUID = 1L;

  class LiteralState
  extends DelegatingComponent
  implements Skippable, AtomicComponent
  {
    int pos = 0;

    LiteralState ()
    {
      super (LiteralTextMatcher.this);
    }

    @Override
    public final int match (final char[] buffer, final int offset, final char ch)
    {
      if (pos >= value.length)
        return NONE;

      if (ch == value[pos])
      {
        pos++;
        // Example: for "abc" the calls give 2, 1, 0, and a fourth character then fails at the
        // bound check. An empty value fails on its first character.
        return value.length - pos;
      }
      else
      {
        return NONE;
      }
    }
  }

  private final char[] value;

  public LiteralTextMatcher (final char[] value)
  {
    this.value = value;
  }

  @Override
  protected StateNode createAutomaton ()
  {
    throw new UnsupportedOperationException ();
  }

  @Override
  public final int getLength ()
  {
    return value.length;
  }

  @Override
  public boolean isNullable ()
  {
    return false;
  }

  @Override
  public Component2 createStateful ()
  {
    return new LiteralState ();
  }
}
