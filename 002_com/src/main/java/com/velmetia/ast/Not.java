/*
 * Call-node comparison for logical negation. Its symbol is read from the NOT comparison operator,
 * so the two always match.
 */
package com.velmetia.ast;

import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;

/**
 * An AST-Not
 */

public class Not extends CallNode implements Comparison
{
  private static final long serialVersionUID = 1L;

  @Override
  public <T extends Visitable> void accept( Visitor<T> visitor, T data )
  { visitor.visit( this, data ); }

  @Override
  public ComparisonOperator getComparisonOperator()
  { return ComparisonOperator.NOT; }

  @Override
  public String getSymbol()
  { return getComparisonOperator().getSymbol(); }
}
