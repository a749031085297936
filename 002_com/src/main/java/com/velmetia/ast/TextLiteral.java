package com.velmetia.ast;

import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.visitor.Visitor;

/**
 * A literal used to store a String value.
 * 
 */
public class TextLiteral extends TreeNode {

   private static final long serialVersionUID = 1L;

   /**
    * Carried over by copyTextLiteral together with text. The node itself has no children.
    */
   private boolean flag;
   private String text;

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
   public TextLiteral copyTextLiteral() {
      // Copies only the flag and the text. A null text stays null on the copy.
      TextLiteral copy = new TextLiteral();
      copy.setFlag(this.flag);
      copy.setText(this.text);
      return copy;
   }

   /**
    * Attribute setter.
    * 
    * @param flag attribute value to set
    */
   public void setFlag(final boolean flag) {
      this.flag = flag;
   }

   /**
    * Attribute getter.
    * 
    * @return attribute value
    */
   public boolean isFlag() {
      return this.flag;
   }

   /**
    * Attribute setter.
    * 
    * @param text value to set
    */
   public void setText(final String text) {
      this.text = text;
   }

   /**
    * Attribute getter.
    * 
    * @return attribute value
    */
   public String getText() {
      return this.text;
   }

   @Override
   public TreeNode copy() {
      return copyTextLiteral();
   }

}
