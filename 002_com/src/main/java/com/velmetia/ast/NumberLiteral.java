/*
 * Literal node holding a Number. Its text is the number's toString, and its value is the number
 * itself. Copies share the same Number and cached literal, and dispose sets the number to null.
 */
package com.velmetia.ast;

import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;

/**
 * NumberLiteral
 */

public class NumberLiteral extends AbstractNode
{
  private static final long serialVersionUID = 1L;
  private Number number;

  @Override
  public <T extends Visitable> void accept( Visitor<T> visitor, T data )
  { visitor.visit( this, data ); }

  public NumberLiteral copyNumberLiteral()
  {
    NumberLiteral literal = new NumberLiteral();
    literal.number = this.number;
    literal.literal = this.literal;

    return literal;
  }

  /**
   * Needs a number: before setNumber, or after dispose, the field is null and this throws
   * NullPointerException.
   */
  @Override
  public String toText()
  { return this.number.toString(); }

  /**
   * Compares by identity, so two distinct but equal Number objects still count as a change.
   */
  public boolean setNumber( Number number )
  {
    boolean changed = false;

    if ( this.number != number )
    {
      this.number = number;
      changed = true;
    }

    return changed;
  }

  public Number getNumber()
  { return this.number; }

  @Override
  public void dispose()
  {
    this.setNumber( (Number) null );

    /* end of dispose */
    super.dispose();
  }

  @Override
  public String toString()
  {
    StringBuilder buffer = new StringBuilder();
    buffer.append( super.toString() );
    buffer.append( ": " );
    buffer.append( getCache().getLiteral() );

    return buffer.toString();
  }

  @Override
  public Object getValue()
  { return getNumber(); }

  @Override
  public AbstractNode cloneNode()
  { return copyNumberLiteral(); }

  @Override
  public Expressible duplicateAsExpressible()
  { return copyNumberLiteral(); }

  @Override
  public TreeNode copy()
  { return copyNumberLiteral(); }
}
