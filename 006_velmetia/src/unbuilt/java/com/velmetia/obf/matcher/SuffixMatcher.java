/*
 * Consumes input up to the point where a given suffix begins. Each state reads the buffer length -
 * 1 characters ahead of the given offset and tracks in pos how much of the suffix ends there. It
 * returns -1 once the whole suffix starts at the current offset, and fails on every call after
 * that. prepare must run first, so that pos already covers the window.
 */
package com.velmetia.obf.matcher;

import com.velmetia.automaton.StateNode;
import com.velmetia.obf.component.MatchComponent;
import com.velmetia.obf.component.Preparable;
import com.velmetia.obf.component.Skippable;
import com.velmetia.obf.component.UnmatchableComponent;
import com.velmetia.obf.reverse.persistence.ReversePlugin;

/**
 * Consumes input, looking ahead in the buffer, until the given suffix is found.
 */
public final class SuffixMatcher
extends UnmatchableComponent
implements Preparable, Skippable
{
  private static final long serialVersionUID = 1L;

  class SuffixState
  extends DelegatingComponent
  implements Preparable, Skippable
  {
    private boolean completed = false;

    private int pos = 0;

    SuffixState ()
    {
      super (SuffixMatcher.this);
    }

    @Override
    public final int match (final char[] buffer, final int offset, final char ch)
    {
      if (this.completed)
        return -1;

      // Example: for a 3-character suffix at offset 10, p is 12, the last character of the window
      // from 10 to 12. A completion there means the suffix starts at offset 10.
      int p = offset + length - 1;

      if (p >= buffer.length)
        return 0;

      char c = buffer[p];

      // On a mismatch, matching restarts at the longest prefix of the suffix that ends the
      // characters seen so far, and otherwise at 0.
      if (c == suffix[pos])
        pos += 1;
      else
        pos = restart (pos, c);

      if (pos == length)
      {
        this.completed = true;
        return -1;
      }

      // In whitespace mode 1, a space or control character keeps the match going instead of
      // completing it.
      if (mode == 1 && ch <= ' ')
      {
        return 1;
      }

      return 0;
    }

    /**
     * Example: for "aab" with 2 characters matched and c 'a', k = 2 fits, because suffix[1] is 'a'
     * and suffix[0] equals suffix[1], so pos stays 2.
     */
    private int restart (final int matched, final char c)
    {
      for (int k = matched; k > 0; k--)
      {
        if (suffix[k - 1] != c)
          continue;
        boolean ok = true;
        for (int j = 0; j < k - 1 && ok; j++)
          ok = suffix[j] == suffix[matched - k + 1 + j];
        if (ok)
          return k;
      }
      return 0;
    }

    @Override
    public final void prepare (final int start, final char[] buffer)
    {
      // Feeds buffer positions start to start + length - 2 into the tracker, using offsets from
      // start - (length - 1) upward so that p lands on each of them, with ' ' passed as ch.
      final int readahead = length - 1;

      for (int i = 0; i < readahead; i++)
      {
        if (match (buffer, start + i - readahead, ' ') == -1)
          throw new RuntimeException ();
      }
    }
  }

  private final char[] suffix;

  private final int mode;

  private final int length;

  public SuffixMatcher (final char[] suffix)
  {
    this.suffix = suffix;

    /* cache the length */
    this.length = this.suffix.length;

    this.mode = ReversePlugin.getInstance ().getGeneratorContext ().getSettings ().getWhitespaceMode ();
  }

  @Override
  public MatchComponent createStateful ()
  {
    return new SuffixState ();
  }

  @Override
  protected StateNode createAutomaton ()
  {
    throw new UnsupportedOperationException ();
  }

  @Override
  public final int getLength ()
  {
    return 0;
  }

  @Override
  public boolean isNullable ()
  {
    return true;
  }
}
