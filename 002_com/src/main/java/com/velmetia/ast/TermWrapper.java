package com.velmetia.ast;

import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;

/**
 * Wraps one Expressible operand and can be linked to an Assignment and to a PairNode.
 */
public class TermWrapper extends TreeNode {

   private static final long serialVersionUID = 1L;

   private Expressible operand;
   private boolean flagQ;
   private Assignment assignment;
   private PairNode pairNode;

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
    * @return a deep copy
    */
   public TermWrapper copyTermWrapper() {
      TermWrapper copy = new TermWrapper();

      // Requires a non-null operand. It is duplicated, appended as a child and set as the operand.
      // The assignment and pair links are not copied.
      Expressible operandCopy = this.operand.duplicateAsExpressible();
      copy.appendChild((TreeNode) operandCopy);
      copy.setOperand(operandCopy);

      copy.setFlagQ(this.flagQ);

      return copy;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append(super.toString());
      sb.append(": ");
      // Prints "null" without an operand. Otherwise it calls getCache, which may compute and store
      // the literal.
      sb.append(getOperand() == null ? null : getOperand().getCache());
      return sb.toString();
   }

   /**
    * Connector setter.
    * 
    * @param operand value to set
    * @return status whether something changed
    */
   public boolean setOperand(final Expressible operand) {
      boolean bRetVal = false;

      // One-sided link. The operand is not told which wrapper holds it.
      if (this.operand != operand) {
         this.operand = operand;
         bRetVal = true;
      }

      return bRetVal;
   }

   /**
    * Connector getter.
    * 
    * @return connected value
    */
   public Expressible getOperand() {
      return this.operand;
   }

   /**
    * Attribute setter.
    * 
    * @param flagQ attribute value to set
    */
   public void setFlagQ(final boolean flagQ) {
      this.flagQ = flagQ;
   }

   /**
    * Attribute getter.
    * 
    * @return attribute value
    */
   public boolean isFlagQ() {
      return this.flagQ;
   }

   /**
    * Association setter.
    * 
    * @param assignment value to set
    * @return status whether value was changed
    */
   public boolean setAssignment(final Assignment assignment) {
      boolean bRetVal = false;
      if (this.assignment != assignment) {

         Assignment previousAssignment = this.assignment;

         // Clear-then-notify order, paired with Assignment.setWrapper, so the mutual calls end
         // after one round.
         if (this.assignment != null) {
            this.assignment = null;
            previousAssignment.setValue((TermWrapper) null);
         }

         this.assignment = assignment;

         if (this.assignment != null) {
            this.assignment.setValue(this);
         }

         bRetVal = true;
      }
      return bRetVal;
   }

   /**
    * Association getter.
    * 
    * @return associate value
    */
   public Assignment getAssignment() {
      return this.assignment;
   }

   /**
    * Connector setter.
    * 
    * @param pairNode value to set
    * @return status whether something changed
    */
   public boolean setPairNode(final PairNode pairNode) {
      boolean bRetVal = false;
      if (this.pairNode != pairNode) {

         PairNode previousPairNode = this.pairNode;

         // Paired with PairNode.setSecond. Each side updates its own field before calling the
         // other, which stops the recursion.
         if (this.pairNode != null) {
            this.pairNode = null;
            previousPairNode.setSecond(null);
         }

         this.pairNode = pairNode;

         if (this.pairNode != null) {
            this.pairNode.setSecond(this);
         }

         bRetVal = true;
      }
      return bRetVal;
   }

   /**
    * Connector getter.
    * 
    * @return connected value
    */
   public PairNode getPairNode() {
      return this.pairNode;
   }

   @Override
   public void dispose() {
      // Only drops the operand reference. The operand itself is not disposed here.
      setOperand(null);
      setAssignment(null);
      setPairNode((PairNode) null);
      super.dispose();
   }

   @Override
   public TreeNode copy() {
      return copyTermWrapper();
   }

}
