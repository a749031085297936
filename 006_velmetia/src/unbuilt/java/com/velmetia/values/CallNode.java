/*
 * A Value that collects ResultNode children and is tied to at most one Assumption. Only
 * getStringValue gives a usable result, because reading it as a boolean and both comparisons throw
 * UnsupportedOperationException. setLink keeps this node and its Assumption paired by calling
 * setCallNode on each side.
 */
package com.velmetia.values;

import com.velmetia.codegen.frontend.matching.ResultNode;
import com.velmetia.obf.binding.Assumption;
import com.velmetia.obf.rules.ConditionOutcome;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CallNode implements Value
{
   private static final long serialVersionUID = 1L;
   private List<ResultNode> children;
   private Assumption link;
   
   public void addChild(ResultNode p) {
      // The list is created on the first added child, and until then children stays null.
      if (children == null) {
         children = new ArrayList<ResultNode>();
      }
      children.add(p);
   }
   
   /**
    * Never returns null.
    * @return An empty list if we have no children, or the list.
    */
   public List<ResultNode> getChildren() {
      if (children == null) {
         return Collections.emptyList();
      }
      return children;
   }

   @Override
   public boolean getBooleanValue() {
      throw new UnsupportedOperationException();
   }

   /**
    * Returns a short summary with the number of children.
    */
   @Override
   public String getStringValue() {
      // A null list counts as zero, so an empty node reads "<< call with0 children >>", with no
      // space before the number.
      int numChildren = (children == null ? 0 : children.size());
      return "<< call with" + numChildren + " children >>";
   }

   @Override
   public ConditionOutcome compareString(String otherText) {
      throw new UnsupportedOperationException();
   }

   @Override
   public ConditionOutcome compareValue(Value otherValue) {
      throw new UnsupportedOperationException();
   }

   public boolean setLink(Assumption l) {
      boolean result = false;
      if (link != l) {
         Assumption oldValue = link;
         if (link != null) {
            Assumption t = link;
            // The field is cleared before the old Assumption is told, so a call back into
            // setLink(null) from it returns false instead of recursing.
            link = (Assumption) null;
            t.setCallNode((CallNode) null);
         }
         link = l;
         if (l != null) {
            l.setCallNode(this);
         }
         result = true;
      }
      return result;
   }
   public Assumption getLink() {
      return link;
   }
   @Override
   public void removeYou() {
      setLink(null);
   }
}
