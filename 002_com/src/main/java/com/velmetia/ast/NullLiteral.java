/*
 * Literal node for null: its value is null and its text is the fixed string "null".
 */
package com.velmetia.ast;

import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;

/**
 * NullLiteral
 */

public class NullLiteral extends AbstractNode
{
  private static final long serialVersionUID = 1L;

  @Override
  public <T extends Visitable> void accept( Visitor<T> visitor, T data )
  { visitor.visit( this, data ); }

  /**
   * Copies only the inherited cached literal; all three copy entry points return such a fresh
   * node.
   */
  public NullLiteral copyNullLiteral()
  {
    NullLiteral literal = new NullLiteral();
    literal.literal = this.literal;

    return literal;
  }

  @Override
  public Object getValue()
  { return null; }

  @Override
  public String toText()
  { return "null"; }

  @Override
  public AbstractNode cloneNode()
  { return copyNullLiteral(); }

  @Override
  public Expressible duplicateAsExpressible()
  { return copyNullLiteral(); }

  @Override
  public TreeNode copy()
  { return copyNullLiteral(); }
}
