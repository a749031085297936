/*
 * Matches operator text by passing most characters to a lexer for the configured language. Special
 * cases come first when that lexer supports operators and the language name is not
 * "visualobjects": angle brackets track a nesting depth that gates commas, ';' fails, and a
 * doubled '+' or '-' completes. The whitespace mode, read once in the constructor, can turn a
 * lexer completion on a whitespace character into a continuation.
 */
package com.velmetia.obf.matcher;

import com.velmetia.automaton.StateNode;
import com.velmetia.obf.cluster.ConnectionGroup;
import com.velmetia.obf.component.Component2;
import com.velmetia.obf.component.UnmatchableComponent;
import com.velmetia.obf.language.lexer.Lexer;
import com.velmetia.obf.reverse.persistence.ReversePlugin;

public class OperatorMatcher
extends UnmatchableComponent
{
  private static final long serialVersionUID = 1L;

  class OperatorState
  extends DelegatingComponent
  {
    private final Lexer lexer;

    OperatorState ()
    {
      super (OperatorMatcher.this);
      // Each state owns its lexer, so lexer progress is not shared between match attempts.
      this.lexer = settings.getLanguage ().getLexerFactory ().createLexer (false, true);
    }

    /** The previous character, used to detect doubled operators such as ++ and --. */
    private char lastChar = '\0';

    /** Nesting depth of angle brackets; commas are only accepted inside them. */
    private int depth = 0;

    @Override
    public int match (final char [] input, final int position, final char ch)
    {
      if (lexer.supportsOperators () && !visualObjects)
      {
        switch (ch)
        {
          // '>' and '<' only adjust depth and then still reach the lexer, and depth can drop below
          // 0.
          case '>':
            this.depth--;
            break;
          case ',':
            if (this.depth < 1)
              return -1;
            break;
          case '<':
            this.depth++;
            break;
          case ';':
            return -1;
          case '+':
            // '+' and '-' fall through, so a single sign reaches the shared branch below and
            // returns 1. Example: "++" gives 1, 0 and "+-" gives 1, 1. The doubled case leaves
            // lastChar unchanged, so "+++" gives 1, 0, 0.
            if (lastChar == '+')
              return 0;
          case '-':
            if (ch == '-' && lastChar == '-')
              return 0;
          case '*':
          case '/':
          case '.':
            lastChar = ch;
            return 1;
        }
      }

      lastChar = ch;
      final int result = lexer.match (ch, input, position);

      // In whitespace mode 1, a lexer completion on a space or control character is reported as 1,
      // so matching continues.
      if (mode == 1 && result == 0 && ch <= ' ')
      {
        return 1;
      }

      return result;
    }
  }

  private final ConnectionGroup settings;
  private final int mode;
  private final boolean visualObjects;

  public OperatorMatcher (final ConnectionGroup settings)
  {
    this.settings = settings;
    // mode is read from the global plugin settings once, at construction.
    this.mode = ReversePlugin.getInstance ().getGeneratorContext ().getSettings ().getWhitespaceMode ();
    this.visualObjects = "visualobjects".equals (this.settings.getLanguage ().getLanguageName ());
  }

  @Override
  public Component2 createStateful ()
  {
    return new OperatorState ();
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
    return true;
  }
}
