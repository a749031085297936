package com.velmetia.obf.token;

import java.io.Serializable;

/**
 * Token in a singly linked chain; each token refers to the next one.
 */
public abstract class Token implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * A null next ends the chain. Copies include everything after this token.
   */
  private Token next;

  public Token getNext() {
    return this.next;
  }

  public void setNext(Token t) {
    this.next = t;
  }

  public abstract Token copy();

  public abstract String getText();

  public abstract boolean isAnyWhitespaces();

}
