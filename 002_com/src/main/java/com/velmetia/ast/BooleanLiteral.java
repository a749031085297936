package com.velmetia.ast;

import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;

/**
 * Boolean literal node. It reports itself as a LITERAL comparison, so it can be used wherever a
 * Comparison is expected.
 */
public class BooleanLiteral extends AbstractNode implements Comparison {

   private static final long serialVersionUID = 1L;

   private boolean value;

   /**
    * Default constructor.
    */
   public BooleanLiteral() {
      // empty
   }

   /**
    * Creates a {@link BooleanLiteral} with given value.
    * 
    * @param value the boolean value
    */
   public BooleanLiteral(final boolean value) {
      super();
      setValue(value);
   }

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
      return ComparisonOperator.LITERAL;
   }

   /**
    * Implementation of copy functionality.
    * 
    * @return a copy
    */
   public BooleanLiteral copyBooleanLiteral() {
      // Copies only the boolean value and the inherited literal field. No other inherited state is
      // carried over.
      BooleanLiteral copy = new BooleanLiteral();
      copy.value = this.value;
      copy.literal = this.literal;
      return copy;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String toText() {
      return String.valueOf(isValue());
   }

   /**
    * Attribute setter.
    * 
    * @param value value to set
    */
   public void setValue(final boolean value) {
      this.value = value;
   }

   /**
    * Attribute getter.
    * 
    * @return attribute value
    */
   public boolean isValue() {
      return this.value;
   }

   /**
    * Returns boxed boolean value.
    * 
    * @return boxed boolean value
    */
   public Boolean getBoxedValue() {
      return Boolean.valueOf(this.value);
   }

   @Override
   public void dispose() {
      super.dispose();
   }

   @Override
   public Object getValue() {
      // Returns the boxed value as the generic node value, so callers get a Boolean and never a
      // primitive.
      return getBoxedValue();
   }

   @Override
   public AbstractNode cloneNode() {
      // All three copy entry points delegate to copyBooleanLiteral, so they always return equal
      // copies.
      return copyBooleanLiteral();
   }

   @Override
   public Expressible duplicateAsExpressible() {
      return copyBooleanLiteral();
   }

   @Override
   public TreeNode copy() {
      return copyBooleanLiteral();
   }

}
