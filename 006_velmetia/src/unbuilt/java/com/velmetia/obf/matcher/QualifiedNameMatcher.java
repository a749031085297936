/*
 * Matches names made of segments of allowed characters joined by a separator, both taken from the
 * convention given to the constructor. A state returns 0 after an allowed character, 1 after a
 * separator or accepted whitespace, and -1 on anything else. Example with '.': "a.b" gives 0, 1,
 * 0, while ".a" and "a..b" fail at the leading or the second '.'.
 */
package com.velmetia.obf.matcher;

import com.velmetia.codegen.reverse.frontend.parser.conventions.FullyQualifiedNameConvention;
import com.velmetia.automaton.StateNode;
import com.velmetia.obf.component.Component2;
import com.velmetia.obf.component.Skippable;
import com.velmetia.obf.component.UnmatchableComponent;

public final class QualifiedNameMatcher
extends UnmatchableComponent
implements Skippable
{
  private static final long serialVersionUID = 1L;

  class QualifiedNameState
  extends DelegatingComponent
  implements Skippable
  {
    private boolean completed = false;

    private boolean inSegment = false;

    private boolean inToken = false;

    private boolean segmentEnded = false;

    QualifiedNameState ()
    {
      super (QualifiedNameMatcher.this);
    }

    @Override
    public int match (final char[] buffer, final int offset, final char ch)
    {
      if (this.completed) return -1;

      if (ch == separatorChar)
      {
        this.inToken = false;
        if (this.inSegment)
        {
          this.inSegment = false;
          this.segmentEnded = true;
          return 1;
        }

        return -1;
      }

      // Whitespace is accepted only after a token or a separator. Example: "a. b" gives 0, 1, 1,
      // 0, while leading whitespace fails.
      if (ignoreWhitespace && ch <= ' ')
      {
        if (this.inToken || this.segmentEnded)
        {
          this.inToken = false;
          return 1;
        }
        else
        {
          return -1;
        }
      }

      // allowedChars is indexed by the character code, so its length has to cover every character
      // passed in.
      if (allowedChars[ch])
      {
        this.inSegment = true;
        this.inToken = true;
        segmentEnded = false;
        return 0;
      }
      else
      {
        return -1;
      }
    }
  }

  private final char separatorChar;

  private final boolean ignoreWhitespace;

  private boolean[] allowedChars;

  public QualifiedNameMatcher (final FullyQualifiedNameConvention convention)
  {
    this.separatorChar = convention.getSeparatorChar ();
    this.allowedChars = convention.getValidCharFlags ();
    this.ignoreWhitespace = convention.isIgnoreCase ();
  }

  @Override
  public Component2 createStateful ()
  {
    return new QualifiedNameState ();
  }

  @Override
  protected StateNode createAutomaton ()
  {
    throw new UnsupportedOperationException ();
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
}
