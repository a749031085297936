package com.velmetia.ast;

import com.velmetia.expressions.ExpressionCache;
import com.velmetia.expressions.Literal;
import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;

import de.upb.tools.fca.FEmptyIterator;
import de.upb.tools.fca.FHashSet;

import java.util.Iterator;

/**
 * Expression whose children must all be Expressible nodes. toText joins their cached literals with
 * " -> ".
 */
public class ChainExpression extends TreeNode implements Expressible {

   private static final long serialVersionUID = 1L;

   private boolean flagJ;
   private boolean flagK;
   private FHashSet references;
   /**
    * Transient, so the cache is empty after deserialization. getCache rebuilds it on first use.
    */
   private transient Literal cache;
   private Loop attribute;
   private boolean flagQ;
   private boolean flagL;
   private Loop owner;
   private BinaryExpression left;
   private BinaryExpression right;
   private CallNode extra;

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
    * @param flagJ attribute value to set
    */
   @Override
   public void setFlagJ(final boolean flagJ) {
      this.flagJ = flagJ;
   }

   /**
    * Attribute getter.
    * 
    * @return attribute value
    */
   @Override
   public boolean isFlagJ() {
      return this.flagJ;
   }

   /**
    * Attribute setter.
    * 
    * @param flagK attribute value to set
    */
   @Override
   public void setFlagK(final boolean flagK) {
      this.flagK = flagK;
   }

   /**
    * Attribute getter.
    * 
    * @return attribute value
    */
   @Override
   public boolean isFlagK() {
      return this.flagK;
   }

   /**
    * List helper methods - adder.
    * 
    * @param element given LoopNode element
    * @return Boolean flags whether something has changed
    */
   @Override
   public boolean addReference(final LoopNode element) {
      boolean bRetVal = false;

      if (element != null) {
         if (references == null) {
            references = new FHashSet();
         }

         // attachTo runs only when the set reports a new element, so adding an element twice does
         // not attach it twice.
         bRetVal = references.add(element);
         if (bRetVal) {
            element.addNode(this);
         }
      }

      return bRetVal;
   }

   /**
    * List helper methods - remover.
    * 
    * @param element given LoopNode element
    * @return Boolean flags whether something has changed
    */
   @Override
   public boolean removeReference(final LoopNode element) {
      boolean bRetVal = false;

      if ((references != null) && (element != null)) {
         bRetVal = references.remove(element);
         if (bRetVal) {
            element.removeNode(this);
         }
      }

      return bRetVal;
   }

   /**
    * List helper methods: clear the list.
    */
   @Override
   public void clearReferences() {
      // Removes each element through removeReference so that detachFrom runs for every element.
      Iterator it = iterateReferences();
      while (it.hasNext()) {
         removeReference((LoopNode) it.next());
      }
   }

   /**
    * List helper methods - lookup.
    * 
    * @param element given LoopNode element
    * @return whether the element is contained in the list
    */
   @Override
   public boolean hasReference(final LoopNode element) {
      if ((references != null) && (element != null)) {
         if (references.contains(element)) {
            return true;
         }
      }

      return false;
   }

   /**
    * List helper methods - List iterator.
    * 
    * @return Iterator for the Object list
    */
   @Override
   public Iterator iterateReferences() {
      // Returns an empty iterator when no reference was ever added, so callers need no null check.
      return references == null ? FEmptyIterator.get() : references.iterator();
   }

   /**
    * List helper methods - List size.
    * 
    * @return the size of the element list
    */
   @Override
   public int referenceCount() {
      return references == null ? 0 : references.size();
   }

   /**
    * Implementation of copy functionality.
    * 
    * @return a deep copy
    */
   public ChainExpression copyChainExpression() {
      ChainExpression copy = new ChainExpression();
      // The copy shares this instance's cached Literal instead of recomputing it. Children are
      // copied deeply. Flags, references, attribute and all connectors are left unset on the copy.
      copy.cache = this.cache;

      for (Iterator it = this.childIterator(); it.hasNext();) {
         copy.addChild(((TreeNode) it.next()).copy());
      }

      return copy;
   }

   /**
    * Returns the cached {@link Literal} instance for this instance.
    * 
    * @return the cached {@link Literal} instance
    */
   @Override
   public Literal getCache() {
      // Computed once through ExpressionCache and then kept until invalidate() clears it.
      if (cache == null) {
         cache = ExpressionCache.getInstance().getExpression(this);
      }

      return cache;
   }

   /**
    * Attribute setter.
    * 
    * @param attribute attribute to set
    * @return status whether value was changed
    */
   @Override
   public boolean setAttribute(final Loop attribute) {
      boolean bRetVal = false;

      // Compares by identity. The attribute is not told about the change, unlike the connector
      // setters below.
      if (this.attribute != attribute) {
         this.attribute = attribute;
         bRetVal = true;
      }

      return bRetVal;
   }

   /**
    * Attribute getter.
    * 
    * @return attribute
    */
   @Override
   public Loop getAttribute() {
      return this.attribute;
   }

   /**
    * Invalidates the cache.
    */
   @Override
   public final void invalidate() {
      this.cache = null;
   }

   /**
    * Attribute setter.
    * 
    * @param flagQ attribute value to set
    */
   @Override
   public void setMarked(final boolean flagQ) {
      this.flagQ = flagQ;
   }

   /**
    * Attribute getter.
    * 
    * @return attribute value
    */
   @Override
   public boolean isMarked() {
      return this.flagQ;
   }

   /**
    * Attribute setter.
    * 
    * @param flagL attribute value to set
    */
   public void setFlagL(final boolean flagL) {
      this.flagL = flagL;
   }

   /**
    * Attribute getter.
    * 
    * @return attribute value
    */
   public boolean isFlagL() {
      return this.flagL;
   }

   /**
    * Connector setter.
    * 
    * @param owner value to set
    * @return status whether something changed
    */
   @Override
   public boolean setScope(final Loop owner) {
      boolean bRetVal = false;
      if (this.owner != owner) {

         // The field is cleared before the previous owner is notified. If that owner calls back
         // with setOwner(null), the identity check finds no change and the mutual calls stop.
         Loop previousOwner = this.owner;

         if (this.owner != null) {
            this.owner = null;
            previousOwner.setGraph((Expressible) null);
         }

         // The new value is stored before the new owner is notified, so a call back with this same
         // owner also returns false at once.
         this.owner = owner;

         if (this.owner != null) {
            this.owner.setGraph(this);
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
   @Override
   public Loop getScope() {
      return this.owner;
   }

   /**
    * Connector setter.
    * 
    * @param left value to set
    * @return status whether something changed
    */
   @Override
   public boolean setLeft(final BinaryExpression left) {
      boolean bRetVal = false;
      if (this.left != left) {

         // The same clear-then-notify order as setOwner keeps this setter and setLeftOwner from
         // recursing endlessly.
         BinaryExpression previousLeft = this.left;

         if (this.left != null) {
            this.left = null;
            previousLeft.setLeftOperand(null);
         }

         this.left = left;

         if (this.left != null) {
            this.left.setLeftOperand(this);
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
   @Override
   public BinaryExpression getLeft() {
      return this.left;
   }

   /**
    * Connector setter.
    * 
    * @param right value to set
    * @return status whether something changed
    */
   @Override
   public boolean setRight(final BinaryExpression right) {
      boolean bRetVal = false;
      if (this.right != right) {

         // The same clear-then-notify order as setOwner applies here, paired with setRightOwner.
         BinaryExpression previousRight = this.right;

         if (this.right != null) {
            this.right = null;
            previousRight.setRightOperand(null);
         }

         this.right = right;

         if (this.right != null) {
            this.right.setRightOperand(this);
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
   @Override
   public BinaryExpression getRight() {
      return this.right;
   }

   /**
    * Connector setter.
    * 
    * @param extra value to set
    * @return status whether something changed
    */
   @Override
   public boolean setExtra(final CallNode extra) {
      boolean bRetVal = false;
      if (this.extra != extra) {

         // The same clear-then-notify order as setOwner applies here, paired with
         // CallNode.setOwner.
         CallNode previousExtra = this.extra;

         if (this.extra != null) {
            this.extra = null;
            previousExtra.setOwner((Expressible) null);
         }

         this.extra = extra;

         if (this.extra != null) {
            this.extra.setOwner(this);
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
   @Override
   public CallNode getExtra() {
      return this.extra;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String toText() {
      StringBuilder sBuilder = new StringBuilder();

      // Despite its name, the flag becomes true after the first element. It puts the separator
      // before every element except the first. Example: children A, B, C give "A -> B -> C". No
      // children give "".
      boolean first = false;
      for (Iterator it = childIterator(); it.hasNext();) {

         TreeNode element = (TreeNode) it.next();

         if (first) {
            sBuilder.append(" -> ");
         } else {
            first = true;
         }

         if (element instanceof Expressible) {
            sBuilder.append(((Expressible) element).getCache().getLiteral());
         } else {
            // Any non-Expressible child aborts rendering with a RuntimeException.
            throw new RuntimeException("Expressible required, get a '" + element.getClass() + "'.");
         }
      }

      return sBuilder.toString();
   }

   @Override
   public void dispose() {
      // Clears references and the attribute and detaches all connectors before the base dispose,
      // so no peer keeps a link to a disposed node.
      clearReferences(); // remove all references
      setAttribute(null); // clear loop attribute

      // disconnect connected elements
      setScope(null);
      setLeft(null);
      setRight(null);
      setExtra(null);

      super.dispose();
   }

   @Override
   public Iterator iterateChildren() {
      // Exposes the TreeNode children to the Expressible interface.
      return childIterator();
   }

   @Override
   public Expressible duplicateAsExpressible() {
      return copyChainExpression();
   }

   @Override
   public TreeNode copy() {
      return copyChainExpression();
   }

}
