/*
 * Wraps a fixed character array as a token and computes its String text once at construction. It
 * always reports that whitespace is not flexible.
 */
package com.velmetia.obf.token;

/**
 * Token holding a fixed character sequence.
 */
public class CharArrayToken extends Token {

  private static final long serialVersionUID = 1L;

  private final char[] chars;
  private final String text;

  public CharArrayToken(char[] chars) {
    this.chars = chars;
    this.text = new String(this.chars);
  }

  @Override
  public Token copy() {
    // The copy shares the same char array and recursively copies the rest of the chain, so a chain
    // of n tokens yields n new tokens.
    CharArrayToken result = new CharArrayToken(this.chars);
    Token next = getNext();
    if (next != null) {
      result.setNext(next.copy());
    }
    return result;
  }

  public char[] getChars() {
    return this.chars;
  }

  @Override
  public boolean isAnyWhitespaces() {
    return false;
  }

  @Override
  public String getText() {
    return this.text;
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("'"); //$NON-NLS-1$
    b.append(this.text);
    b.append("'"); //$NON-NLS-1$
    return b.toString();
  }

}
