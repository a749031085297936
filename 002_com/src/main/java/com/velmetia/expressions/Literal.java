package com.velmetia.expressions;

/**
 * Role class for literals in expressions.
 */
public class Literal {

  private final String literal;
  
  Literal(String literal) {
    this.literal = literal;
  }
  
  public String getLiteral() {
    return this.literal;
  }

  /*
   * @see java.lang.Object#toString()
   */
  public String toString() {
    return getLiteral();
  }

}
