package com.velmetia.ast;

import com.velmetia.expressions.Literal;
import com.velmetia.obf.rules.Rule;

import java.util.Iterator;
import java.util.List;

/**
 * Interface for all {@link TreeNode}'s representing expressions.
 * 
 */
public interface Expressible {

   /**
    * Attribute setter.
    * 
    * @param flagJ attribute value to set
    */
   public void setFlagJ(boolean flagJ);

   /**
    * Attribute getter.
    * 
    * @return attribute value
    */
   public boolean isFlagJ();

   /**
    * Attribute setter.
    * 
    * @param flagK attribute value to set
    */
   public void setFlagK(boolean flagK);

   /**
    * Attribute getter.
    * 
    * @return attribute value
    */
   public boolean isFlagK();

   /**
    * List helper methods - adder.
    * 
    * @param element given LoopNode element
    * @return Boolean flags whether something has changed
    */
   public boolean addReference(LoopNode element);

   /**
    * List helper methods - remover.
    * 
    * @param element given LoopNode element
    * @return Boolean flags whether something has changed
    */
   public boolean removeReference(LoopNode element);

   /**
    * List helper methods: clear the list.
    */
   public void clearReferences();

   /**
    * List helper methods - lookup.
    * 
    * @param element given LoopNode element
    * @return whether the element is contained in the list
    */
   public boolean hasReference(LoopNode element);

   /**
    * List helper methods - List iterator.
    * 
    * @return Iterator for the Object list
    */
   public Iterator iterateReferences();

   /**
    * List helper methods - List size.
    * 
    * @return the size of the element list
    */
   public int referenceCount();

   /**
    * Returns a copy of the instance, but as a {@link Expressible} instance.
    * 
    * @return {@link Expressible} copy
    */
   public Expressible duplicateAsExpressible();

   /**
    * Returns the cached {@link Literal} instance for this instance.
    * 
    * @return the cached {@link Literal} instance
    */
   public Literal getCache();

   /**
    * Attribute setter.
    * 
    * @param attribute attribute to set
    * @return status whether value was changed
    */
   public boolean setAttribute(Loop attribute);

   /**
    * Attribute getter.
    * 
    * @return attribute
    */
   public Loop getAttribute();

   /**
    * Invalidates the cache.
    */
   public void invalidate();

   /**
    * Attribute setter.
    * 
    * @param flagQ attribute value to set
    */
   public void setMarked(boolean flagQ);

   /**
    * Attribute getter.
    * 
    * @return attribute value
    */
   public boolean isMarked();

   /**
    * Connector setter.
    * 
    * @param owner value to set
    * @return status whether something changed
    */
   public boolean setScope(Loop owner);

   /**
    * Connector getter.
    * 
    * @return connected value
    */
   public Loop getScope();

   /**
    * Connector setter.
    * 
    * @param left value to set
    * @return status whether something changed
    */
   public boolean setLeft(BinaryExpression left);

   /**
    * Connector getter.
    * 
    * @return connected value
    */
   public BinaryExpression getLeft();

   /**
    * Connector setter.
    * 
    * @param right value to set
    * @return status whether something changed
    */
   public boolean setRight(BinaryExpression right);

   /**
    * Connector getter.
    * 
    * @return connected value
    */
   public BinaryExpression getRight();

   /**
    * Connector setter.
    * 
    * @param extra value to set
    * @return status whether something changed
    */
   public boolean setExtra(CallNode extra);

   /**
    * Connector getter.
    * 
    * @return connected value
    */
   public CallNode getExtra();

   /**
    * Returns the textual representation of this {@link Expressible} instance.
    * 
    * @return the textual representation of this {@link Expressible} instance
    */
   public String toText();

   /**
    * Disposes this instance.
    * 
    */
   public void dispose();

   /**
    * Returns an {@link Iterator} iterating all child AST elements of this
    * {@link Expressible} instance.
    * 
    * @return the {@link Iterator} iterating all child AST elements of
    * this {@link Expressible} instance
    */
   public Iterator<TreeNode> iterateChildren();

   /**
    * Adds a {@link Rule} instance to the citations of this instance.
    * 
    * @param citation the {@link Rule} to add
    * @return the result of the operation
    */
   public boolean addCitation(Rule citation);

   /**
    * Returns the {@link Rule} citations of this {@link Expressible} instance.
    * 
    * @return the {@link Rule} citations of this {@link Expressible} instance
    */
   public List<Rule> getCitations();

   /**
    * The index is a boxed Integer here, while getIndexedCitations takes a primitive int.
    */
   public void addIndexedCitation(Rule rule, Integer index);

   /**
    * Returns the citation rules associated with index i. The return contract is set by each
    * implementation.
    */
   public List<Rule> getIndexedCitations(int i);

   /**
    * Reports whether any citation was added through addIndexedCitation. Plain addCitation entries
    * are separate from indexed ones.
    */
   public boolean hasIndexedCitations();

}
