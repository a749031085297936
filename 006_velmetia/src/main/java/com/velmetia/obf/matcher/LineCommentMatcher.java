package com.velmetia.obf.matcher;

import com.velmetia.automaton.StateNode;
import com.velmetia.obf.component.Ignorable;
import com.velmetia.obf.component.Component2;
import com.velmetia.obf.component.Skippable;
import com.velmetia.obf.component.UnmatchableComponent;

public final class LineCommentMatcher
extends UnmatchableComponent
implements Ignorable, Skippable
{
  private static final long serialVersionUID = 1L;

  class LineCommentState
  extends DelegatingComponent
  implements Skippable
  {
    private int slashCount = 0;

    LineCommentState ()
    {
      super (LineCommentMatcher.this);
    }

    @Override
    public int match (final char[] buffer, final int offset, final char ch)
    {
      if (ch == '/')
      {
        this.slashCount++;

        // Completes on the second of two adjacent slashes. Example: "//" gives 1, 0. Every later
        // '/' also returns 0.
        return this.slashCount >= 2 ? 0 : 1;
      }
      else
      {
        // Before the two slashes any other character fails the match; after them it keeps the
        // match going. Example: "a" and "/x" fail, "//x" gives 1, 0, 1.
        return this.slashCount >= 2 ? 1 : NONE;
      }
    }
  }

  public static final Component2 INSTANCE = new LineCommentMatcher ();

  private LineCommentMatcher ()
  {}

  @Override
  protected StateNode createAutomaton ()
  {
    // Has no automaton; it can only be used through createStateful.
    throw new UnsupportedOperationException ();
  }

  @Override
  public final int getLength ()
  {
    return 1;
  }

  @Override
  public boolean isNullable ()
  {
    return false;
  }

  @Override
  public Component2 createStateful ()
  {
    return new LineCommentState ();
  }
}
