/*
 * Models an equality test as a binary expression that visitors handle through their own overload
 * and that reports EQUALS as its comparison kind.
 */
package com.velmetia.ast;

import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;

/**
 *
 * Simple equals operator AST element.
 *
 */
public class EqualsOperator extends BinaryExpression implements Comparison {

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
   public ComparisonOperator getComparisonOperator() {
      return ComparisonOperator.EQUALS;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String getSymbol() {
      // The symbol comes from the EQUALS operator, so it stays in step with getComparisonOperator.
      return getComparisonOperator().getSymbol();
   }

}
