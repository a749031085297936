package com.velmetia.ast;

import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;

/**
 * Simple object holding a block bundled with an {@link IfStatement}.
 * <br /><br />
 * Use case: if-else statement.
 * 
 */
public class LinkedPair extends TreeNode implements NamedNode {

   private static final long serialVersionUID = 1L;

   /**
    * The first field is the block. The second field is the IfStatement whose else slot refers back
    * to this pair.
    */
   private Block2 first;
   private IfStatement second;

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
   public LinkedPair copyLinkedPair() {
      LinkedPair copy = new LinkedPair();

      // Requires first to be non-null. Only the block is copied, so the copy is not the else part
      // of any IfStatement.
      Block2 firstCopy = (Block2) this.first.copy();
      copy.appendChild(firstCopy);
      copy.setFirst(firstCopy);

      return copy;
   }

   /**
    * Connector setter.
    * 
    * @param first value to set
    * @return status whether something changed
    */
   public boolean setFirst(final Block2 first) {
      boolean bRetVal = false;
      if (this.first != first) {

         Block2 previousFirst = this.first;

         // Clear-then-notify order, as in the other connector setters, so the owner callback ends
         // the recursion.
         if (this.first != null) {
            this.first = null;
            previousFirst.setSecond((LinkedPair) null);
         }

         this.first = first;

         if (this.first != null) {
            this.first.setSecond(this);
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
   public Block2 getFirst() {
      return this.first;
   }

   /**
    * Connector setter.
    * 
    * @param second value to set
    * @return status whether something changed
    */
   public boolean setSecond(final IfStatement second) {
      boolean bRetVal = false;
      if (this.second != second) {

         IfStatement previousSecond = this.second;

         if (this.second != null) {
            this.second = null;
            // Sets or clears the IfStatement's single else slot, so any earlier else pair on the
            // new IfStatement is replaced there.
            previousSecond.setElseStatement((LinkedPair) null);
         }

         this.second = second;

         if (this.second != null) {
            this.second.setElseStatement(this);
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
   public IfStatement getSecond() {
      return this.second;
   }

   @Override
   public void dispose() {
      // Releases both connections before the base dispose.
      setFirst(null);
      setSecond(null);
      super.dispose();
   }

   @Override
   public TreeNode copy() {
      return copyLinkedPair();
   }

}
