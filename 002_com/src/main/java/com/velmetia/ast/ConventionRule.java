package com.velmetia.ast;

import com.velmetia.codegen.reverse.frontend.parser.conventions.Convention;
import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;

/**
 * Instruction that holds a Convention, a prefix, a suffix and a target Variable.
 */
public class ConventionRule extends Instruction {

   private static final long serialVersionUID = 1L;

   private Convention convention;
   private String prefix;
   private String suffix;
   private Variable target;

   /**
    * {@inheritDoc}
    */
   @Override
   public <T extends Visitable> void accept(final Visitor<T> visitor, final T data) {
      visitor.visit(this, data);
   }

   /**
    * Attribute setter.
    * 
    * @param convention value to set
    * @return status whether value was changed
    */
   public boolean setConvention(final Convention convention) {
      boolean bRetVal = false;
      // Compares by identity, not equals(). The return value tells whether the reference changed.
      if (this.convention != convention) {
         this.convention = convention;
         bRetVal = true;
      }
      return bRetVal;
   }

   /**
    * Attribute getter.
    * 
    * @return attribute value
    */
   public Convention getConvention() {
      return this.convention;
   }

   /**
    * Attribute setter.
    * 
    * @param prefix value to set
    */
   public void setPrefix(final String prefix) {
      this.prefix = prefix;
   }

   /**
    * Attribute getter.
    * 
    * @return attribute value
    */
   public String getPrefix() {
      return this.prefix;
   }

   /**
    * Attribute setter.
    * 
    * @param suffix value to set
    */
   public void setSuffix(final String suffix) {
      this.suffix = suffix;
   }

   /**
    * Attribute getter.
    * 
    * @return attribute value
    */
   public String getSuffix() {
      return this.suffix;
   }

   /**
    * Association setter.
    * 
    * @param target value to set
    * @return status whether value was changed
    */
   public boolean setTarget(final Variable target) {
      boolean bRetVal = false;
      // One-sided association. Unlike the connector setters, the target Variable is not notified.
      if (this.target != target) {
         this.target = target;
         bRetVal = true;
      }
      return bRetVal;
   }

   /**
    * Association getter.
    * 
    * @return associate value
    */
   public Variable getTarget() {
      return this.target;
   }

   @Override
   public void dispose() {
      // Dispose releases only the convention and the target. The prefix and suffix strings stay
      // set.
      setConvention((Convention) null);
      setTarget((Variable) null);
      super.dispose();
   }

}
