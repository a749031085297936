/*
 * Binary expression node for the modulo operator, with the symbol "%", dispatched to the visitor's
 * visit overload for this type.
 */
package com.velmetia.ast;

import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;

/**
 * An AST-Modulo.
 */

public class Modulo extends BinaryExpression implements NullNode
{
  private static final long serialVersionUID = 1L;

  @Override
  public <T extends Visitable> void accept( Visitor<T> visitor, T data )
  { visitor.visit( this, data ); }

  @Override
  public String getSymbol()
  { return "%"; }
}
