package com.velmetia.ast;

import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;

/**
 * Ties together a Block2, a TermWrapper and an IfStatement. The IfStatement link is a list
 * membership through addElseIfStatement, not a single back-reference.
 */
public class PairNode extends TreeNode implements NamedNode {

   private static final long serialVersionUID = 1L;

   private Block2 first;
   private TermWrapper second;
   private IfStatement third;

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
   public PairNode copyPairNode() {
      PairNode copy = new PairNode();

      // Requires both second and first to be non-null, or NullPointerException is thrown. Second
      // is appended before first, so the copy's child order is second, then first. Third is not
      // copied, so the copy is attached to no IfStatement.
      TermWrapper secondCopy = this.second.copyTermWrapper();
      copy.appendChild(secondCopy);
      copy.setSecond(secondCopy);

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

         // The field is cleared before notifying the old Block2, and the new value is set
         // before notifying the new one, so mutual callbacks end after one round.
         if (this.first != null) {
            this.first = null;
            previousFirst.setFirst((PairNode) null);
         }

         this.first = first;

         if (this.first != null) {
            this.first.setFirst(this);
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
   public boolean setSecond(final TermWrapper second) {
      boolean bRetVal = false;
      if (this.second != second) {

         TermWrapper previousSecond = this.second;

         // The same clear-then-notify order pairs with TermWrapper.setPairNode, which calls back
         // into setSecond.
         if (this.second != null) {
            this.second = null;
            previousSecond.setPairNode((PairNode) null);
         }

         this.second = second;

         if (this.second != null) {
            this.second.setPairNode(this);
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
   public TermWrapper getSecond() {
      return this.second;
   }

   /**
    * Connector setter.
    * 
    * @param third value to set
    * @return status whether something changed
    */
   public boolean setThird(final IfStatement third) {
      boolean bRetVal = false;
      if (this.third != third) {

         IfStatement previousThird = this.third;

         if (this.third != null) {
            this.third = null;
            // Leaves the old IfStatement's list and joins the new one's. Several PairNodes may
            // belong to one IfStatement.
            previousThird.removeElseIfStatement(this);
         }

         this.third = third;

         if (this.third != null) {
            this.third.addElseIfStatement(this);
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
   public IfStatement getThird() {
      return this.third;
   }

   @Override
   public void dispose() {
      // Detaches all three connections before the base dispose.
      setFirst(null);
      setSecond(null);
      setThird((IfStatement) null);
      super.dispose();
   }

   @Override
   public TreeNode copy() {
      return copyPairNode();
   }

}
