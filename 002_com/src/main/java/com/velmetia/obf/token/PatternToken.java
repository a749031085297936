/*
 * Holds matchable text whose case sensitivity and whitespace handling are fixed at construction.
 * The text itself and the mayBeEmpty and skipCommentOptionally flags can change afterwards. copy()
 * reproduces all of this and copies the following chain. toString() shows the text with control
 * characters escaped, followed by the flags that are set.
 */
package com.velmetia.obf.token;

import com.velmetia.obf.constraints.TemplateUtil;

public class PatternToken extends Token {

  private static final long serialVersionUID = 1L;

  public static final String PATTERN_MARKER = "#%"; //$NON-NLS-1$

  private String text;
  private final boolean caseSensitive;
  private final boolean anyWhitespaces;
  private boolean skipCommentOptionally;
  private boolean mayBeEmpty;

  public PatternToken(String text, boolean caseSensitive, boolean anyWhitespaces) {
    this.text = text;
    this.caseSensitive = caseSensitive;
    this.anyWhitespaces = anyWhitespaces;
  }

  @Override
  public Token copy() {
    // Flags that the constructor does not take are copied through their setters.
    PatternToken result = new PatternToken(this.text, this.caseSensitive, this.anyWhitespaces);
    result.setSkipCommentOptionally(this.skipCommentOptionally);
    result.setMayBeEmpty(this.mayBeEmpty);
    Token next = getNext();
    if (next != null) {
      result.setNext(next.copy());
    }
    return result;
  }

  public void prependText(String text) {
    // Adds before the current text, so "b" with prependText("a") becomes "ab".
    this.text = text + this.text;
  }

  public void appendText(String text) {
    this.text = this.text + text;
  }

  public void setMayBeEmpty(boolean empty) {
    this.mayBeEmpty = empty;
  }

  public boolean isMayBeEmpty() {
    return this.mayBeEmpty;
  }

  public boolean isCaseSensitive() {
    return this.caseSensitive;
  }

  @Override
  public boolean isAnyWhitespaces() {
    return this.anyWhitespaces;
  }

  public void setSkipCommentOptionally(boolean skip) {
    this.skipCommentOptionally = skip;
  }

  public boolean isSkipCommentOptionally() {
    return this.skipCommentOptionally;
  }

  @Override
  public String getText() {
    return this.text;
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("'"); //$NON-NLS-1$
    b.append(TemplateUtil.escapeControlChars(this.text));
    b.append("'"); //$NON-NLS-1$
    // Flags print in a fixed order: with anyWhitespaces and mayBeEmpty set, the quoted text is
    // followed by (anyWhitespaces)(mayBeEmpty), and (skipCommentOptionally) would come last.
    if (this.anyWhitespaces) {
      b.append("(anyWhitespaces)");
    }
    if (this.mayBeEmpty) {
      b.append("(mayBeEmpty)");
    }
    if (this.skipCommentOptionally) {
      b.append("(skipCommentOptionally)");
    }
    return b.toString();
  }

}
