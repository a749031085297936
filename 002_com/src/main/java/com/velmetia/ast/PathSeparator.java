/*
 * Models a binary expression printed with a slash, marked as a NullNode and handed to visitors by
 * its own type.
 */
package com.velmetia.ast;

import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;

/**
 * Simple path/division AST element.
 *
 */
public class PathSeparator extends BinaryExpression implements NullNode {

   private static final long serialVersionUID = 1L;

   /**
    * {@inheritDoc}
    */
   @Override
   public <T extends Visitable> void accept(final Visitor<T> visitor, final T data) {
      visitor.visit(this, data);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String getSymbol() {
      // Fixed symbol, not taken from ComparisonOperator.
      return "/";
   }

}
