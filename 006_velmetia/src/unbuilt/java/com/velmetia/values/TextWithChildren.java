/*
 * Pairs fixed text with a list of ResultNode items, both set once in the constructor, and uses the
 * text as its string value. Reading it as a boolean, comparing it and removeYou all throw
 * UnsupportedOperationException.
 */
package com.velmetia.values;

import com.velmetia.codegen.frontend.matching.ResultNode;
import com.velmetia.obf.rules.ConditionOutcome;

import java.util.List;

public class TextWithChildren implements Value
{
   private static final long     serialVersionUID  = 1L;
   private final String          text;
   private final List<ResultNode>  items;

   public TextWithChildren(final String text, final List<ResultNode> items) {
      this.text = text;
      // The list is stored as given, with no null check, so getItems can return null.
      this.items = items;
   }
   
   @Override
   public ConditionOutcome compareString(String otherString)
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public boolean getBooleanValue()
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public String getStringValue()
   {
      return text;
   }

   @Override
   public ConditionOutcome compareValue(Value otherValue)
   {
      throw new UnsupportedOperationException();
   }
   
   public List<ResultNode> getItems() {
      return items;
   }
   
   /**
    * This shouldn't be called.
    */
   @Override
   public void removeYou() {
      throw new UnsupportedOperationException();
   }
}
