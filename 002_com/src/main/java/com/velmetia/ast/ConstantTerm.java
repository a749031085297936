package com.velmetia.ast;

import com.velmetia.obf.match.AbstractRule;
import com.velmetia.obf.match.ConstantMatcher;
import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;

public class ConstantTerm extends TreeNode {

   private static final long serialVersionUID = 1L;

   /**
    * Static, so one factory is shared by every ConstantTerm. getFactory returns null until
    * setFactory has been called.
    */
   private static ConstantMatcher factory;

   /**
    * The factory instance responsible for creating instances of this AST class.
    * 
    * @param factoryInstance factory to set
    */
   public static void setFactory(final ConstantMatcher factoryInstance) {
      factory = factoryInstance;
   }

   @Override
   public AbstractRule<? extends TreeNode> getFactory() {
      return factory;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public <T extends Visitable> void accept(final Visitor<T> visitor, final T data) {
      visitor.visit(this, data);
   }

   /**
    * Implementation of copy functionality.
    * 
    * @return a copy
    */
   public ConstantTerm copyConstantTerm() {
      // The class has no state of its own, so a fresh instance is a complete copy.
      return new ConstantTerm();
   }

   @Override
   public TreeNode copy() {
      return copyConstantTerm();
   }

}
