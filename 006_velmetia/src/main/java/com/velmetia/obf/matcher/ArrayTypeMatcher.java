/*
 * Recognises an identifier optionally followed by a bracket pair, with whitespace allowed before
 * or inside the brackets, as in "int[]" or "int [ ]". createAutomaton gives that shape as a graph
 * of nodes. Each ArrayTypeState from createStateful follows it one character at a time in its
 * sawWhitespace and inBrackets flags. It returns 0 where the text so far is complete, 1 where more
 * is needed and NONE on failure.
 */
package com.velmetia.obf.matcher;

import com.velmetia.automaton.DeprecatedWhitespaceCharSet;
import com.velmetia.automaton.EndNode;
import com.velmetia.automaton.JavaIdentifierCharSet;
import com.velmetia.automaton.SingleCharClass;
import com.velmetia.automaton.StateNode;
import com.velmetia.obf.component.Ignorable;
import com.velmetia.obf.component.Component2;
import com.velmetia.obf.component.Skippable;
import com.velmetia.obf.component.UnmatchableComponent;

public final class ArrayTypeMatcher
extends UnmatchableComponent
implements Ignorable, Skippable
{
  private static final long serialVersionUID = 1L;

  /**
   * Per-attempt state. A new one is needed for each match, because the two flags are cleared only
   * by a closing bracket.
   */
  class ArrayTypeState
  extends DelegatingComponent
  implements Skippable
  {
    private boolean sawWhitespace;

    private boolean inBrackets;

    ArrayTypeState ()
    {
      super (ArrayTypeMatcher.this);
    }

    @Override
    public int match (final char[] buffer, final int offset, final char ch)
    {
      // Computed up front, but only consulted when neither flag is set.
      final boolean javaIdentifierPart = Character.isJavaIdentifierPart (ch);
      if (this.sawWhitespace || this.inBrackets)
      {
        /*
         * After whitespace or an opening bracket, only brackets and whitespace are accepted.
         */
        switch (ch)
        {
          case '[':
            // '[' opens brackets only after whitespace. In any other state it is rejected.
            if (this.sawWhitespace)
            {
              this.inBrackets = true;
              return 1;
            }
            break;
          // A ']' only closes after an opening bracket. It clears both flags and reports
          // completion, so "int[]" gives 0, 0, 0, 1, 0.
          case ']':
            if (this.inBrackets)
            {
              this.inBrackets = false;
              this.sawWhitespace = false;
              return 0;
            }
            break;
          // Whitespace keeps the match going while a flag is set, including inside the brackets,
          // as in "int[ ]".
          case '\n':
          case '\t':
          case ' ':
            return 1;
          // Once a flag is set, every other character fails, identifier characters included, so
          // "int x" fails at 'x'.
          default:
            return NONE;
        }
      }
      else if (javaIdentifierPart)
      {
        // Identifier characters seen before any whitespace or bracket keep the match complete
        // after each one.
        return 0;
      }
      else if (Character.isWhitespace (ch))
      {
        // The first whitespace after the identifier moves on to the part where only brackets and
        // whitespace may follow.
        this.sawWhitespace = true;
        return 1;
      }
      else if (!this.inBrackets)
      {
        // A '[' directly after the identifier opens brackets without needing whitespace first.
        if (ch == '[')
        {
          this.inBrackets = true;
          return 1;
        }
      }

      return NONE;
    }
  }

  public static final Component2 INSTANCE = new ArrayTypeMatcher ();

  private ArrayTypeMatcher ()
  {}

  @Override
  public Component2 createStateful ()
  {
    return new ArrayTypeState ();
  }

  @Override
  protected StateNode createAutomaton ()
  {
    final DeprecatedWhitespaceCharSet whitespace = DeprecatedWhitespaceCharSet.getInstance ();

    final SingleCharClass openBracket = SingleCharClass.of ('[');
    final SingleCharClass closeBracket = SingleCharClass.of (']');

    // START accepts Java identifier characters, links to itself and to the end node, and leads on
    // to a '[' node or a whitespace node. That whitespace node only leads to '['.
    final StateNode START = new StateNode (JavaIdentifierCharSet.getInstance ());

    // mostStates, whitespaceEdge2, whitespaceEdge4 and mostBrackets are further names for START,
    // whitespaceEdge1, whitespaceEdge3 and closeEdge, so no extra nodes are created.
    final StateNode mostStates = START;

    mostStates.addChild (mostStates);
    mostStates.addChild (EndNode.getInstance ());

    final StateNode openEdge = new StateNode (openBracket);
    mostStates.addChild (openEdge);

    final StateNode closeEdge = new StateNode (closeBracket);
    openEdge.addChild (closeEdge);

    // Between '[' and ']' one whitespace node may sit. It has no link to itself, so the graph
    // allows a single whitespace character there.
    final StateNode whitespaceEdge1 = new StateNode (whitespace);
    openEdge.addChild (whitespaceEdge1);

    final StateNode whitespaceEdge2 = whitespaceEdge1;

    whitespaceEdge2.addChild (closeEdge);

    final StateNode whitespaceEdge3 = new StateNode (whitespace);
    mostStates.addChild (whitespaceEdge3);

    final StateNode whitespaceEdge4 = whitespaceEdge3;

    whitespaceEdge4.addChild (openEdge);

    final StateNode mostBrackets = closeEdge;

    // Apart from START, only the ']' node reaches the end node, so a '[' has to be closed.
    mostBrackets.addChild (EndNode.getInstance ());

    return START;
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
