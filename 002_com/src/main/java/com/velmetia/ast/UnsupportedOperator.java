/*
 * Deprecated binary comparison node. Its visitor dispatch, comparison operator and symbol each
 * throw UnsupportedOperationException, so visiting it or asking for its symbol fails.
 */
package com.velmetia.ast;

import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;

/**
 * An AST-Unsupported Operator.
 */

@Deprecated
public class UnsupportedOperator extends BinaryExpression implements Comparison
{
  private static final long serialVersionUID = 1L;

  @Override
  public <T extends Visitable> void accept( Visitor<T> visitor, T data )
  { throw new UnsupportedOperationException(); }

  @Override
  public ComparisonOperator getComparisonOperator()
  { throw new UnsupportedOperationException(); }

  @Override
  public String getSymbol()
  { throw new UnsupportedOperationException(); }
}
